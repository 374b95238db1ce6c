/*
 * Models a status reply whose success is an exact match on "success".
 */
package com.calteria.auth.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class BaseStatusResp(
    val status: String,
    val code: Int? = null
) {
    val isSuccess: Boolean
        get() = "success" == status
}
