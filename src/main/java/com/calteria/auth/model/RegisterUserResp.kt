package com.calteria.auth.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Answer of api/v1/register: the user that was created.
 */
@Serializable
@Keep
data class RegisterUserResp(
    val user: User? = null
) {
    fun isValid(): Boolean = user != null
}
