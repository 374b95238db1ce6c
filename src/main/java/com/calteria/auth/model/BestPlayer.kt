/*
 * Serializable ranking entry with a position, a name, an optional cover picture URL and a long
 * score.
 */
package com.calteria.auth.model

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class BestPlayer(
    val position: Int,
    val name: String,
    @SerialName("cover_picture_url")
    val coverPictureUrl: String?,
    val score: Long
)
