package com.calteria.auth

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.calteria.auth.model.DataPoint
import com.calteria.auth.model.User
import com.calteria.auth.util.ApiOutdatedException
import com.calteria.auth.util.InjectorUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest : StandInTest() {

    @Test
    fun loadWhitelabelStoresTheConfiguredWhitelabel() {
        assertNull(call { CalteriaAuth.loadWhitelabel(ctx, it) }.error)
        assertEquals("calteria", CalteriaAuth.getWhitelabel(ctx)?.slug)
    }

    @Test
    fun registerUserThenLoginByPasswordStoresUserAndToken() {
        assertTrue(register("ann").let { it.done && it.error == null })
        assertNull(call<Void?> { CalteriaAuth.loginByPassword(ctx, "ann@example.com", "pw-ann", it) }.error)

        assertEquals("ann", CalteriaAuth.getUser(ctx)?.username)
        assertNotNull(CalteriaAuth.getToken(ctx)?.accessToken)
        assertEquals("calteria", CalteriaAuth.getWhitelabel(ctx)?.slug)
    }

    @Test
    fun reloadUserReplacesStoredUser() {
        signIn("bob")
        // A stale user with another id is stored first, so the assertion shows reloadUser replaced
        // it with the server's copy.
        InjectorUtil.provideStorage(ctx).setUser(User(id = 99, username = "stale", balance = 0))

        assertNull(call { CalteriaAuth.reloadUser(ctx, it) }.error)
        assertEquals("bob", CalteriaAuth.getUser(ctx)?.username)
    }

    @Test
    fun refreshTokenStoresNewTokenThatWorks() {
        signIn("cid")
        val old = CalteriaAuth.getToken(ctx)!!

        assertNull(call { CalteriaAuth.refreshToken(ctx, it) }.error)
        val new = CalteriaAuth.getToken(ctx)!!
        assertNotEquals(old.accessToken, new.accessToken)
        // The new access token must also authenticate, not just differ from the old one.
        assertNull(call { CalteriaAuth.reloadUser(ctx, it) }.error)
        // the old refresh token was used up
        InjectorUtil.provideStorage(ctx).setToken(old)
        assertTrue(call { CalteriaAuth.refreshToken(ctx, it) }.error?.message!!.contains("The refresh token is invalid"))
    }

    @Test
    fun paymentIsRefusedUnlessBillingAccepts() {
        signIn("dan")
        val refused = call { CalteriaAuth.proceedPayment(ctx, "gold-100", 100, it) }
        assertEquals("HTTP 402 Payment of 100 for dan declined: billing is not available", refused.error?.message)

        backend.acceptPayments = true
        val paid = call { CalteriaAuth.proceedPayment(ctx, "gold-100", 100, it) }
        assertTrue(paid.done && paid.error == null)
    }

    @Test
    fun dataPointsCountInCurrentQuest() {
        signIn("eve")
        val points = listOf(DataPoint("kills", "5"), DataPoint("coins", "7"), DataPoint("level", "forest"))
        assertNull(call { CalteriaAuth.addDataPoints(ctx, points, it) }.error)

        val quest = call { CalteriaAuth.loadCurrentQuest(ctx, it) }.data!!
        // Only numeric values count: 5 + 7 = 12, and forest is left out of both the total and the
        // earned points.
        assertEquals(12, quest.userScore?.total)
        assertEquals(listOf("kills", "coins"), quest.userScore?.earnedPoints?.map { it.title })
        // eve is the only account in this test, so she ranks first and is the single best player.
        assertEquals(1, quest.userAttempt?.position)
        assertEquals("eve", quest.bestPlayers.single().name)
    }

    @Test
    fun serverErrorTextReachesFailureUnderEachKey() {
        // "errors"
        signIn("fay")
        // Both entries of the 422 errors array are joined with a comma, each keeping its JSON
        // quotes.
        assertEquals("HTTP 422 \"username has already been taken\",\"email has already been taken\"",
            register("fay").error?.message)
        // "error_description"
        assertEquals("HTTP 400 Invalid login or password",
            call<Void?> { CalteriaAuth.loginByPassword(ctx, "fay", "wrong", it) }.error?.message)
        // "message"
        InjectorUtil.provideStorage(ctx).setToken(CalteriaAuth.getToken(ctx)!!.copy(accessToken = "unknown"))
        assertEquals("HTTP 401 Invalid or expired access token", call { CalteriaAuth.reloadUser(ctx, it) }.error?.message)
    }

    @Test
    fun callsNeedStoredTokenAndWhitelabel() {
        val message = "The token can't be null."
        // Without a stored session these jobs fail with the SDK's own text, which carries no HTTP
        // status.
        assertEquals(message, call { CalteriaAuth.proceedPayment(ctx, "p", 1, it) }.error?.message)
        assertEquals(message, call { CalteriaAuth.addDataPoints(ctx, emptyList(), it) }.error?.message)
        assertEquals(message, call { CalteriaAuth.loadCurrentQuest(ctx, it) }.error?.message)
        assertEquals(message, call { CalteriaAuth.refreshToken(ctx, it) }.error?.message)
        assertEquals("The token and/or whitelabel can't be null.", call { CalteriaAuth.reloadUser(ctx, it) }.error?.message)
    }

    @Test
    fun unknownWhitelabelSlugFails() {
        CalteriaAuth.init(ctx, "client", "elsewhere")
        assertEquals("The whitelabel 'elsewhere' does not exist.", call { CalteriaAuth.loadWhitelabel(ctx, it) }.error?.message)
        assertNull(CalteriaAuth.getWhitelabel(ctx))
    }

    @Test
    fun outdatedApiStoresUpdateUrlAndShowsDialogWhoseButtonOpensIt() {
        // 1.1 is above the supported 1.0, so the calls below fail as outdated.
        backend.minVersion = "1.1"
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

        val failure = call { CalteriaAuth.loadWhitelabel(activity, it) }.error
        assertTrue(failure is ApiOutdatedException)
        val updateUrl = InjectorUtil.provideStorage(ctx).getApiUpdateUrl()
        assertEquals("http://localhost:18080", updateUrl)
        // Idling the main looper lets the dialog appear before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(updateUrl, shadowOf(activity).nextStartedActivity.dataString)

        // without an activity the notice is a toast
        call<Void?> { CalteriaAuth.loginByPassword(ctx, "x", "y", it) }
        assertTrue(ShadowToast.getTextOfLatestToast().contains(updateUrl!!))
    }

    @Test
    fun outdatedApiDialogButtonWithoutUpdateUrlOpensNothing() {
        backend.minVersion = "1.1"
        // With an unknown slug no whitelabel matches, so no update URL is stored and the dialog
        // button has nothing to open.
        CalteriaAuth.init(ctx, "client", "elsewhere")
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

        assertTrue(call { CalteriaAuth.loadWhitelabel(activity, it) }.error is ApiOutdatedException)
        assertNull(InjectorUtil.provideStorage(ctx).getApiUpdateUrl())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
