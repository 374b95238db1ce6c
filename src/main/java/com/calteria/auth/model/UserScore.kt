/*
 * Holds a user's point total and earned-point entries, mapped from the JSON key "earned_points" by
 * kotlinx.serialization.
 */
package com.calteria.auth.model

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class UserScore(
    val total: Int,
    @SerialName("earned_points")
    val earnedPoints: List<EarnedPoint>,
)
