/*
 * Runs one auth flow for a caller that only has a Context. The static entry points pack an action
 * and its extras into an Intent for this activity. onCreate maps that action to a CalteriaAuth
 * login, signup or logout call, and onActivityResult reports the outcome to CalteriaAuthBridge and
 * then finishes. Extras are read back under the same constant keys they were written with, so
 * writers and readers must stay paired.
 */
package com.calteria.auth.unitywrapper.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import com.calteria.auth.CalteriaAuth
import com.calteria.auth.model.User
import com.calteria.auth.unitywrapper.CalteriaAuthBridge
import java.util.Locale

/**
 * Activity with no UI of its own: it starts a login, signup or logout flow, passes the outcome to
 * CalteriaAuthBridge, then finishes.
 */
class CalteriaAuthBridgeActivity : AppCompatActivity() {

    @Keep
    companion object {
        /**
         * Every action and extra key is built from this prefix; the companion writes them and
         * onCreate and performLogout read them through the same constants.
         */
        private const val PREFIX = "com.calteria.auth.unitywrapper"
        private const val ACTION_LOGIN = "$PREFIX.action.LOGIN"
        private const val ACTION_SIGNUP = "$PREFIX.action.SIGNUP"
        private const val ACTION_LOGOUT = "$PREFIX.action.LOGOUT"

        private const val EXTRA_LOCALE = "$PREFIX.extra.LOCALE"
        private const val EXTRA_WEB_LOGOUT = "$PREFIX.extra.WEB_LOGOUT"

        @JvmStatic
        fun login(ctx: Context, locale: String) {
            val intent = Intent(ctx, CalteriaAuthBridgeActivity::class.java).apply {
                action = ACTION_LOGIN
                // locale is a language code such as "fr", which onCreate turns into Locale("fr").
                putExtra(EXTRA_LOCALE, locale)
            }
            ctx.startActivity(intent)
        }

        @JvmStatic
        fun logout(ctx: Context, webLogout: Boolean) {
            val intent = Intent(ctx, CalteriaAuthBridgeActivity::class.java).apply {
                action = ACTION_LOGOUT
                putExtra(EXTRA_WEB_LOGOUT, webLogout)
            }
            ctx.startActivity(intent)
        }

        @JvmStatic
        fun signup(ctx: Context, locale: String) {
            val intent = Intent(ctx, CalteriaAuthBridgeActivity::class.java).apply {
                putExtra(EXTRA_LOCALE, locale)
                action = ACTION_SIGNUP
            }
            ctx.startActivity(intent)
        }
    }

    private fun performLogin(locale: Locale) = CalteriaAuth.login(this, locale)
    private fun performSignup(locale: Locale) = CalteriaAuth.signup(this, locale)
    private fun performLogout() {
        // Defaults to false when the extra is absent.
        val isWebLogoutRequested = intent.getBooleanExtra(EXTRA_WEB_LOGOUT, false)
        CalteriaAuth.logout(this, isWebLogoutRequested)
    }

    private fun handleOnAuthActivityResult(data: Intent?) {
        // A User under EXTRA_USER means success; errorDescr is used only otherwise and becomes ""
        // when data or the extra is null.
        val authResult = data?.getParcelableExtra<User>(CalteriaAuth.EXTRA_USER)
        val errorDescr = data?.getStringExtra(CalteriaAuth.EXTRA_ERROR).orEmpty()

        authResult?.also {
            CalteriaAuthBridge.sendAuthSuccess()
        } ?: run {
            CalteriaAuthBridge.sendAuthFailure(errorDescr)
        }
    }

    private fun handleOnLogoutActivityResult() {
        CalteriaAuthBridge.sendLogout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to "en" when the extra is missing, as it is for ACTION_LOGOUT intents.
        val localeCode = intent.getStringExtra(EXTRA_LOCALE)
            ?: Locale.ENGLISH.language

        // Any other or missing action starts no flow, nor does a recreated activity, whose flow
        // already runs.
        if (savedInstanceState == null) when (intent.action) {
            ACTION_LOGIN -> performLogin(Locale(localeCode))
            ACTION_SIGNUP -> performSignup(Locale(localeCode))
            ACTION_LOGOUT -> performLogout()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result other than RESULT_OK sends nothing to the bridge, and unknown request codes are
        // ignored the same way; the activity still finishes.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CalteriaAuth.REQUEST_CODE_AUTH -> handleOnAuthActivityResult(data)
                CalteriaAuth.REQUEST_CODE_LOGOUT -> handleOnLogoutActivityResult()
            }
        }

        // Runs for every result, so the activity closes after the first result it receives.
        finish()
    }
}
