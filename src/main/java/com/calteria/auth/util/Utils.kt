/*
 * Opens a URL with an ACTION_VIEW intent, adding FLAG_ACTIVITY_NEW_TASK when the context is not an
 * Activity, because Android needs that flag to start an activity from outside an activity.
 */
package com.calteria.auth.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

object Utils {
    /**
     * Opens the URL in the browser.
     */
    fun launchUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
