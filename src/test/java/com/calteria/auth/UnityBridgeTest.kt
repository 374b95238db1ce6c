package com.calteria.auth

import androidx.appcompat.app.AppCompatActivity
import com.calteria.auth.model.Token
import com.calteria.auth.model.User
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.unitywrapper.CalteriaAuthBridge
import com.calteria.stub.Browser
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityBridgeTest : StandInTest() {
    @Before
    fun startGame() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        UnityPlayer.sentMessages.clear()
    }

    /** Makes a bridge call and returns the message it sends. */
    private fun send(bridgeCall: () -> Unit): String {
        val sent = UnityPlayer.sentMessages.size
        bridgeCall()
        Browser.waitUntil { UnityPlayer.sentMessages.size > sent }
        return UnityPlayer.sentMessages.last().removePrefix("CalteriaAuthBridge.")
    }

    @Test
    fun callsSendSuccessOrFailureWithErrorText() {
        // A reload before any sign-in fails with the SDK's local message. Registering the same
        // name twice fails the second time, and that failure message carries no error text.
        assertEquals("OnReloadUserFailure(The token and/or whitelabel can't be null.)", send { CalteriaAuthBridge.reloadUser() })
        assertEquals("OnRegisterUserSuccess()", send { CalteriaAuthBridge.registerUser("s", "lea", "pw", "lea@example.com", true) })
        assertEquals("OnRegisterUserFailure()", send { CalteriaAuthBridge.registerUser("s", "lea", "pw", "lea@example.com", true) })
        assertEquals("OnAuthError(HTTP 400 Invalid login or password)", send { CalteriaAuthBridge.loginByPassword("lea", "wrong") })
        assertEquals("OnAuthSuccess()", send { CalteriaAuthBridge.loginByPassword("lea", "pw") })
        assertEquals("OnReloadUserSuccess()", send { CalteriaAuthBridge.reloadUser() })
    }

    @Test
    fun addDataPointsRejectsNullData() {
        // The JSON literal null gives no list, and the bridge reports that as invalid data.
        assertEquals("OnAddDataPointsFailure(Invalid data: null)", send { CalteriaAuthBridge.addDataPoints("null") })
    }

    @Test
    fun gettersGiveJsonOfStoredSessionOrNull() {
        assertNull(CalteriaAuthBridge.getUser())
        assertNull(CalteriaAuthBridge.getToken())
        assertNull(CalteriaAuthBridge.getWhitelabel())

        signIn("max")
        assertEquals(CalteriaAuth.getUser(ctx), Json.decodeFromString<User>(CalteriaAuthBridge.getUser()!!))
        // Each getter must return JSON that decodes back to the object CalteriaAuth holds, and
        // null when there is no session.
        assertEquals(CalteriaAuth.getToken(ctx), Json.decodeFromString<Token>(CalteriaAuthBridge.getToken()!!))
        assertEquals(CalteriaAuth.getWhitelabel(ctx), Json.decodeFromString<Whitelabel>(CalteriaAuthBridge.getWhitelabel()!!))
    }

    @Test
    fun nothingIsSentWithoutCurrentActivity() {
        signIn("ned")
        // With no current activity the bridge must send nothing and change nothing. The session
        // stays, although init with another whitelabel would otherwise clear it, and the bridge's
        // getUser still gives null.
        UnityPlayer.currentActivity = null

        CalteriaAuthBridge.init("other-client", "other")
        CalteriaAuthBridge.reloadUser()
        CalteriaAuthBridge.addDataPoints("null")
        CalteriaAuthBridge.login("en")
        Browser.waitUntil { true }
        assertEquals(emptyList<String>(), UnityPlayer.sentMessages)
        assertNull(CalteriaAuthBridge.getUser())
        assertEquals("ned", CalteriaAuth.getUser(ctx)?.username)
    }
}
