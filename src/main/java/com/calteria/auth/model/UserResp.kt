/*
 * Wraps a single decoded User found under the JSON key user.
 */
package com.calteria.auth.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class UserResp(
    val user: User
)
