/*
 * Stand-in for the user's browser and for the Android system that hands results between
 * activities, for runs under Robolectric. It is not a browser: it opens the URL that the SDK
 * launches at the backend stand-in as a user who types a login and password would, and hands the
 * redirect back to the running activity as the deep link.
 */
package com.calteria.stub

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object Browser {
    private val client = OkHttpClient.Builder().followRedirects(false).build()

    /** Runs the main looper until [condition] holds, while background work goes on. */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Opens [url] as a user who signs in with [login] and [password] (none for a logout URL) and
     * returns where the page redirects to.
     */
    fun open(url: String, login: String? = null, password: String? = null): String {
        val typed = login?.let { "&login=${encode(it)}&password=${encode(password.orEmpty())}" }.orEmpty()
        client.newCall(Request.Builder().url(url + typed).build()).execute().use {
            return it.header("Location") ?: error("HTTP ${it.code}: ${it.body?.string()}")
        }
    }

    private fun encode(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

    /**
     * Runs the activity that [caller] started for result: the page it launches is opened with
     * [login] and [password] and the redirect is handed back as the deep link; when the activity
     * finishes, its result goes to the caller's onActivityResult. Returns the result intent.
     */
    fun runStartedForResult(caller: Activity, login: String? = null, password: String? = null): Intent? {
        val request = shadowOf(caller).nextStartedActivityForResult
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(request.intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, request.intent).setup()
        val activity = controller.get()
        var launched: Intent? = null
        waitUntil {
            launched = shadowOf(activity).nextStartedActivity
            launched != null || activity.isFinishing
        }
        launched?.let { controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(open(it.dataString!!, login, password)))) }
        waitUntil { activity.isFinishing }
        val result = shadowOf(activity).resultIntent
        shadowOf(caller).receiveResult(request.intent, shadowOf(activity).resultCode, result)
        return result
    }
}
