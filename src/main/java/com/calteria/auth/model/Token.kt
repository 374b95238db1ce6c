/*
 * Holds a token parsed from JSON with snake_case keys, passable between Android components as a
 * Parcelable, and checks its expiry against the device clock in epoch seconds.
 */
package com.calteria.auth.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Keep
@Parcelize
data class Token(
    @SerialName(
        value = "access_token"
    ) val accessToken: String,
    @SerialName(
        value = "refresh_token"
    ) val refreshToken: String,
    @SerialName(
        value = "token_type"
    ) val tokenType: String,
    val scope: String,
    @SerialName(
        value = "expires_in"
    ) val expiresIn: Int,
    @SerialName(
        value = "created_at"
    ) val createdAt: Int

) : Parcelable {
    /**
     * Divides milliseconds down to seconds before comparing; createdAt 1000 with expiresIn 7200
     * expires only once the clock passes 8200, so exactly 8200 still counts as valid.
     */
    fun isExpired(): Boolean = System.currentTimeMillis() / 1000 > (createdAt + expiresIn)
}
