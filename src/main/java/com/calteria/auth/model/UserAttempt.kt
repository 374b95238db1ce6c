/*
 * Holds one entry with its position, name, score and an optional cover picture, decoded from JSON.
 */
package com.calteria.auth.model

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The cover picture URL may be null, but since it has no default, the key must still be present in
 * the JSON.
 */
@Serializable
@Keep
data class UserAttempt(
    val position: Int,
    val name: String,
    @SerialName("cover_picture_url") val coverPictureUrl: String?,
    val score: Int
)
