/*
 * Pairs an integer points count with a title, serialized under these property names.
 */
package com.calteria.auth.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class EarnedPoint(
    val points: Int,
    val title: String
)
