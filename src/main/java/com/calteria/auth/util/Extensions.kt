/*
 * Small Context and String helpers for looking up a resource in a chosen locale, hashing strings
 * and showing toasts.
 */
package com.calteria.auth.util

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.widget.Toast
import java.security.MessageDigest
import java.util.Locale

@Suppress("DEPRECATION")
fun Context.getLocalizedString(resId: Int, locale: Locale): String {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        return this.getString(resId)
    }
    // Copies the configuration so the calling context keeps its own locale; the lookup goes
    // through a separate context built from the copy.
    val config = Configuration(this.resources.configuration)
    config.setLocale(locale)
    return createConfigurationContext(config).getString(resId)
}

fun String.hash(algorithm: String): ByteArray =
    MessageDigest.getInstance(algorithm).digest(this.toByteArray())

/**
 * Hashes the UTF-8 bytes of the string, giving 32 bytes.
 */
fun String.sha256(): ByteArray = this.hash("SHA-256")

fun Context.showToast(stringRes: Int, duration: Int = Toast.LENGTH_SHORT) =
    this.showToast(getString(stringRes), duration)

fun Context.showToast(message: String?, duration: Int = Toast.LENGTH_SHORT) =
    Toast.makeText(this, message, duration).show()
