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

    /** The next page that [activity] opened in the browser, passing over the activities it started. */
    fun nextPage(activity: Activity): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }

    /** Starts the activity that [caller] last started, as the system would. */
    fun startNext(caller: Activity): Activity = build(shadowOf(caller).nextStartedActivity).setup().get()

    /** Builds the activity that [intent] names, as the system would start it. */
    @Suppress("UNCHECKED_CAST")
    fun build(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)

    /**
     * Runs the activity that [caller] started for result: the page that it launches goes through
     * [browse], which returns where the browser is sent back to, and that is handed back to the
     * activity as the deep link. When the activity finishes, its result goes to the caller's
     * onActivityResult. Returns the result intent.
     */
    fun runStartedForResult(caller: Activity, browse: (String) -> String = { open(it) }): Intent? {
        val request = shadowOf(caller).nextStartedActivityForResult
        val controller = build(request.intent).setup()
        val activity = controller.get()
        var launched: Intent? = null
        waitUntil {
            launched = nextPage(activity)
            launched != null || activity.isFinishing
        }
        launched?.let { controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(browse(it.dataString!!)))) }
        waitUntil { activity.isFinishing }
        val result = shadowOf(activity).resultIntent
        shadowOf(caller).receiveResult(request.intent, shadowOf(activity).resultCode, result)
        return result
    }
}
