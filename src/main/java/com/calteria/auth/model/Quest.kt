/*
 * Serializable quest record; SerialName maps its snake_case JSON keys onto properties.
 */
package com.calteria.auth.model

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * finishedAt is non-null and is kept as an unparsed String.
 */
@Keep @Serializable
data class Quest(
    val id: Int,
    val title: String,
    val description: String?,
    @SerialName("cover_url") val coverUrl: String?,
    @SerialName("finished_at") val finishedAt: String
)
