package com.calteria.example

import androidx.appcompat.app.AppCompatActivity
import com.calteria.auth.R
import com.calteria.auth.unitywrapper.CalteriaAuthBridge
import com.calteria.stub.BackendStandIn
import com.calteria.stub.Browser
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Plays a Unity game's part against CalteriaAuthBridge, with Robolectric as the Android host and
 * the backend stand-in from stubs/: sets UnityPlayer.currentActivity, calls the bridge and prints
 * the messages that come back. The browser is played by the browser stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class UnityGameExample {
    private fun call(name: String, bridgeCall: () -> Unit) {
        println("> $name")
        // The count is taken before the call, so a message left by an earlier step can't end this
        // step's wait.
        val sent = UnityPlayer.sentMessages.size
        bridgeCall()
        Browser.waitUntil { UnityPlayer.sentMessages.size > sent }
    }

    @Test
    fun run() {
        val ctx = RuntimeEnvironment.getApplication()
        val backend = BackendStandIn(
            ctx.getString(R.string.com_calteria_sdk_base_url),
            ctx.getString(R.string.com_calteria_sdk_access_key),
            ctx.getString(R.string.com_calteria_sdk_whitelabel_id)
        ).start()
        try {
            val game = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            UnityPlayer.currentActivity = game

            println("> init")
            CalteriaAuthBridge.init(ctx.getString(R.string.com_calteria_sdk_client_id))
            call("registerUser") { CalteriaAuthBridge.registerUser("secret", "player", "pw", "player@example.com", true) }
            call("loginByPassword") { CalteriaAuthBridge.loginByPassword("player", "pw") }
            println("> getUser: ${CalteriaAuthBridge.getUser()}")
            println("> getToken: ${CalteriaAuthBridge.getToken()}")
            println("> getWhitelabel: ${CalteriaAuthBridge.getWhitelabel()}")
            call("reloadUser") { CalteriaAuthBridge.reloadUser() }
            call("refreshToken") { CalteriaAuthBridge.refreshToken() }
            call("loadWhitelabel") { CalteriaAuthBridge.loadWhitelabel() }
            call("addDataPoints") {
                CalteriaAuthBridge.addDataPoints("""[{"field":"kills","value":"12"},{"field":"coins","value":"30"}]""")
            }
            call("proceedPayment") { CalteriaAuthBridge.proceedPayment("gold-100", 100) }
            call("loadCurrentQuest") { CalteriaAuthBridge.loadCurrentQuest() }
            call("login") {
                CalteriaAuthBridge.login("en")
                // login only starts an activity; Browser then plays that activity, signing in on
                // the opened page as the player registered above.
                Browser.runStartedForResult(Browser.startNext(game)) { Browser.open(it, "player", "pw") }
            }
            call("signup") {
                CalteriaAuthBridge.signup("en")
                Browser.runStartedForResult(Browser.startNext(game)) { Browser.open(it, "newcomer@example.com", "pw2") }
            }
            call("logout") {
                CalteriaAuthBridge.logout(true)
                Browser.runStartedForResult(Browser.startNext(game))
            }
        } finally {
            backend.stop()
        }
    }
}
