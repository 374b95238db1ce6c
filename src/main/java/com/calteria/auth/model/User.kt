/*
 * Describes a user account that is decoded from JSON and can be passed between Android components
 * as a Parcelable.
 */
package com.calteria.auth.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Email, avatar_url and language may be absent from the JSON and then become null; the other
 * fields are required.
 */
@Serializable
@Keep
@Parcelize
data class User(
    val id: Int,
    val email: String? = null,
    val username: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val language: String? = null,
    val balance: Int
) : Parcelable
