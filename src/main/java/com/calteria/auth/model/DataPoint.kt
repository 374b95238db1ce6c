/*
 * Serializable pair holding a field and its value, both as strings.
 */
package com.calteria.auth.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class DataPoint(
    val field: String,
    val value: String
)
