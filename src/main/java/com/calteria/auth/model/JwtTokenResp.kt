/*
 * Carries a single token string, serialized under the JSON key token.
 */
package com.calteria.auth.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class JwtTokenResp(
    val token: String
)
