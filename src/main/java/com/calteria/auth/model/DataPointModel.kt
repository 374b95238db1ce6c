/*
 * Wraps a list of DataPoint entries, read from and written to the JSON key data_points.
 */
package com.calteria.auth.model

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class DataPointModel(
    @SerialName(value = "data_points" )
    val dataPoints : List<DataPoint>
)
