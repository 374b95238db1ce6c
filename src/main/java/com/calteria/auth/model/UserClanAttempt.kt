/*
 * Holds one clan entry decoded from JSON, with snake_case keys mapped to camelCase properties.
 */
package com.calteria.auth.model

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the cover picture and leader name accept JSON null; every other field must be present.
 */
@Serializable
@Keep
data class UserClanAttempt(
    val position: Int,
    val name: String,
    @SerialName("cover_picture_url") val coverPictureUrl: String?,
    @SerialName("clan_leader_name") val clanLeaderName: String?,
    val score: Int
)
