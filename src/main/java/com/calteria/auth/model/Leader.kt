/*
 * Serializable ranked entry; SerialName maps its snake_case JSON keys onto properties.
 */
package com.calteria.auth.model

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keep protects this class from removal by code shrinking, and its nullable fields accept JSON
 * null.
 */
@Keep @Serializable
data class Leader(
    val position: Int,
    val name: String,
    @SerialName("cover_picture_url") val coverPictureUrl: String?,
    @SerialName("clan_leader_name") val clanLeaderName: String?,
    val score: Long
)
