/*
 * Models a response with whitelabel entries and a minimum version string read from the JSON key
 * "min_version".
 */
package com.calteria.auth.model

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class WhiteLabelsResp(
    val whitelabels: List<Whitelabel>,

    @SerialName("min_version")
    val minVersion: String
)
