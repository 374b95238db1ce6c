/*
 * Checks how CalteriaAuth.init sets the repository's client id and whitelabel id, and when it
 * keeps the stored session. Before each test a whitelabel with slug stored, a token and a user are
 * written to storage. Each test can then see whether init kept them (same whitelabel id) or
 * cleared all three (a different one).
 */
package com.calteria.auth

import android.content.Context
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import com.calteria.auth.model.Token
import com.calteria.auth.model.User
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.util.InjectorUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalteriaAuthInitTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each read asks InjectorUtil again, after init has run.
     */
    private val repository get() = InjectorUtil.provideAuthRepository(ctx)

    @Before
    fun storeSession() {
        val storage = InjectorUtil.provideStorage(ctx)
        storage.setWhitelabel(
            Whitelabel("stored", "Stored", "http://localhost", authorizeUrl = "a", tokenUrl = "t", profileUrl = "p",
                buyErogoldUrl = emptyMap(), supportUrl = emptyMap(), tosUrl = emptyMap())
        )
        storage.setToken(Token("access", "refresh", "Bearer", "public", 3600, 0))
        storage.setUser(User(id = 1, username = "player", balance = 0))
    }

    private fun setMetaWhitelabelId(id: String?) {
        // Edits Robolectric's package info, which init is expected to read for the whitelabel id;
        // null removes the meta-data bundle entirely.
        val info = shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).applicationInfo!!
        info.metaData = id?.let { Bundle().apply { putString("calteria_auth_whitelabel_id", it) } }
    }

    @Test
    fun initTrimsClientIdAndKeepsSessionOfSameWhitelabel() {
        CalteriaAuth.init(ctx, "  client  ", "stored")

        assertEquals("client", repository.clientId)
        assertEquals("stored", repository.whitelabelId)
        assertNotNull(CalteriaAuth.getWhitelabel(ctx))
        assertNotNull(CalteriaAuth.getToken(ctx))
        assertNotNull(CalteriaAuth.getUser(ctx))
    }

    @Test
    fun initClearsSessionWhenWhitelabelDiffers() {
        CalteriaAuth.init(ctx, "client", "other")

        assertEquals("other", repository.whitelabelId)
        assertNull(CalteriaAuth.getWhitelabel(ctx))
        assertNull(CalteriaAuth.getToken(ctx))
        assertNull(CalteriaAuth.getUser(ctx))
    }

    @Test
    fun whitelabelIdFallsBackToMetaDataThenResource() {
        setMetaWhitelabelId("from-meta")
        // An empty whitelabel id counts as absent, so the meta-data value is used; once the
        // meta-data is gone, the string resource is the last fallback.
        CalteriaAuth.init(ctx, "client", "")
        assertEquals("from-meta", repository.whitelabelId)

        setMetaWhitelabelId(null)
        CalteriaAuth.init(ctx, "client")
        assertEquals(ctx.getString(R.string.com_calteria_sdk_whitelabel_id), repository.whitelabelId)
    }
}
