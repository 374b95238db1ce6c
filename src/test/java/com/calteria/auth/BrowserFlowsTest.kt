package com.calteria.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.calteria.auth.model.User
import com.calteria.auth.unitywrapper.CalteriaAuthBridge
import com.calteria.auth.util.InjectorUtil
import com.calteria.stub.Browser
import com.unity3d.player.UnityPlayer
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BrowserFlowsTest : StandInTest() {
    private val host: Activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Builds the page handler that runStartedForResult takes: given the opened URL, it signs in
     * with these credentials and returns the redirect URL that Browser.open produces.
     */
    private fun signInAt(login: String, password: String): (String) -> String = { Browser.open(it, login, password) }

    @Test
    fun loginInBrowserReturnsUser() {
        register("gil")
        CalteriaAuth.login(host, Locale.FRENCH)
        // peek leaves the started intent queued, so runStartedForResult below can still take it;
        // the login activity must have been started with REQUEST_CODE_AUTH.
        assertEquals(CalteriaAuth.REQUEST_CODE_AUTH, shadowOf(host).peekNextStartedActivityForResult().requestCode)

        val result = Browser.runStartedForResult(host, signInAt("gil@example.com", "pw-gil"))!!
        assertEquals("gil", result.getParcelableExtra<User>(CalteriaAuth.EXTRA_USER)?.username)
        assertEquals("gil", CalteriaAuth.getUser(ctx)?.username)
        assertEquals(Locale.FRENCH, InjectorUtil.provideAuthRepository(ctx).locale)
    }

    @Test
    fun signupInBrowserRegistersNewUser() {
        CalteriaAuth.signup(host)

        val result = Browser.runStartedForResult(host, signInAt("hal@example.com", "pw-hal"))!!
        assertEquals("hal", result.getParcelableExtra<User>(CalteriaAuth.EXTRA_USER)?.username)
    }

    @Test
    fun codeNeverIssuedEndsInError() {
        CalteriaAuth.login(host)

        val result = Browser.runStartedForResult(host) { "com.calteria.auth://auth-callback?code=never-issued" }!!
        assertEquals("HTTP 400 The authorization code is invalid or was already used",
            result.getStringExtra(CalteriaAuth.EXTRA_ERROR))
        assertNull(result.getParcelableExtra<User>(CalteriaAuth.EXTRA_USER))
    }

    @Test
    fun plainLogoutClearsSession() {
        signIn("ida")
        CalteriaAuth.logout(host)
        assertEquals(CalteriaAuth.REQUEST_CODE_LOGOUT, shadowOf(host).peekNextStartedActivityForResult().requestCode)

        // A plain logout opens no page, so this handler throws and fails the test if Browser ever
        // calls it.
        Browser.runStartedForResult(host) { error("no page is opened") }
        assertNull(CalteriaAuth.getUser(ctx))
        assertNull(CalteriaAuth.getToken(ctx))
        assertNull(CalteriaAuth.getWhitelabel(ctx))
    }

    @Test
    fun webLogoutEndsTokenAtBackend() {
        signIn("jon")
        val storage = InjectorUtil.provideStorage(ctx)
        val token = CalteriaAuth.getToken(ctx)!!
        val whitelabel = CalteriaAuth.getWhitelabel(ctx)!!
        CalteriaAuth.logout(host, webLogout = true)

        var opened = ""
        Browser.runStartedForResult(host) { opened = it; Browser.open(it) }
        assertTrue(opened.startsWith("http://localhost:18080/logout?token=${token.accessToken}&redirect_uri=com.calteria.auth://"))
        assertNull(CalteriaAuth.getToken(ctx))
        // Restoring the old token and whitelabel in storage shows that the backend itself now
        // refuses the token, not just that the SDK has none.
        storage.setToken(token)
        storage.setWhitelabel(whitelabel)
        assertEquals("HTTP 401 Invalid or expired access token", call { CalteriaAuth.reloadUser(ctx, it) }.error?.message)
    }

    @Test
    fun outdatedApiDialogFinishesFlowWithError() {
        // The SDK supports 1.0, so a minimum of 2.0 makes the whitelabel load inside the login
        // flow fail as outdated.
        backend.minVersion = "2.0"
        CalteriaAuth.login(host)
        val activity = Browser.build(shadowOf(host).nextStartedActivityForResult.intent).setup().get()

        // The flow must stay open while the dialog shows and finish only once the dialog is
        // dismissed and the main looper has run.
        Browser.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(!activity.isFinishing)
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals("API is outdated. Current version: 1.0. Actual version: 2.0.",
            shadowOf(activity).resultIntent.getStringExtra(CalteriaAuth.EXTRA_ERROR))
    }

    @Test
    fun bridgeActivityRelaysResultsToUnity() {
        register("kim")
        UnityPlayer.currentActivity = host
        UnityPlayer.sentMessages.clear()

        CalteriaAuthBridge.login("en")
        Browser.runStartedForResult(Browser.startNext(host), signInAt("kim", "pw-kim"))
        CalteriaAuthBridge.signup("en")
        // A forged code ends in OnAuthError, so one test checks success, error and logout being
        // relayed in order.
        Browser.runStartedForResult(Browser.startNext(host)) { "com.calteria.auth://auth-callback?code=forged" }
        CalteriaAuthBridge.logout(false)
        val bridge = Browser.startNext(host)
        Browser.runStartedForResult(bridge)

        assertEquals(listOf("CalteriaAuthBridge.OnAuthSuccess()",
            "CalteriaAuthBridge.OnAuthError(HTTP 400 The authorization code is invalid or was already used)",
            "CalteriaAuthBridge.OnLogout()"), UnityPlayer.sentMessages)
        assertTrue(bridge.isFinishing)
    }

    @Test
    fun loginActivityRecreatedDuringFlowOpensBrowserOnce() {
        register("lee")
        CalteriaAuth.login(host)
        val controller = Browser.build(shadowOf(host).nextStartedActivityForResult.intent).setup()

        // recreated (e.g. rotated) while the whitelabel loads, and again while the code is exchanged
        controller.recreate()
        var opened: Intent? = null
        // Browser.nextPage is polled until it yields an intent, because after the recreate the
        // page opens only once the asynchronous work catches up.
        Browser.waitUntil { opened = Browser.nextPage(controller.get()); opened != null }
        assertTrue(!controller.get().isFinishing)
        val redirect = Browser.open(opened!!.dataString!!, "lee", "pw-lee")
        // The redirect arrives as a new intent and the activity is recreated again while the code
        // is exchanged; the flow must still finish with the user and open no second page.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).recreate()
        val activity = controller.get()
        Browser.waitUntil { activity.isFinishing }
        assertNull(Browser.nextPage(activity))
        assertEquals("lee", shadowOf(activity).resultIntent.getParcelableExtra<User>(CalteriaAuth.EXTRA_USER)?.username)
    }

    @Test
    fun bridgeActivityRecreatedStartsNoSecondFlow() {
        register("max")
        UnityPlayer.currentActivity = host
        UnityPlayer.sentMessages.clear()
        CalteriaAuthBridge.login("en")
        val bridge = Browser.build(shadowOf(host).nextStartedActivity).setup()

        // The bridge activity is stopped and recreated before the browser runs, so a new instance
        // that started login again would leave a second REQUEST_CODE_AUTH intent.
        bridge.pause().stop().recreate()
        Browser.runStartedForResult(bridge.get(), signInAt("max", "pw-max"))
        // The sequence drains every remaining started-for-result intent, ending at the null
        // Robolectric gives when none is left; none of them may be a sign-in request.
        assertTrue(generateSequence { shadowOf(bridge.get()).nextStartedActivityForResult }.none { it.requestCode == CalteriaAuth.REQUEST_CODE_AUTH })
        assertEquals(listOf("CalteriaAuthBridge.OnAuthSuccess()"), UnityPlayer.sentMessages)
    }
}
