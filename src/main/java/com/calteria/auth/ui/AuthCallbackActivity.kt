/*
 * Runs the browser-based login, signup and logout flows for a caller that started it for result,
 * and reports the outcome through setResult before finishing. Login and signup first load the
 * whitelabel, then open the built auth URL in the browser. The redirect comes back as a deep link
 * whose code goes to the view model, and onAuth stores the user or the error. Logout asks the view
 * model to log out and may open a web logout URL, finishing when the logout deep link returns. The
 * startAuth, authCode and browserOpened flags, kept across recreation, let onResume tell a return
 * from the browser without a code apart from the launch, and finish in that case.
 */
package com.calteria.auth.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.calteria.auth.CalteriaAuth
import com.calteria.auth.R
import com.calteria.auth.model.Result
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.util.ApiOutdatedException
import com.calteria.auth.util.AuthUtil
import com.calteria.auth.util.InjectorUtil
import com.calteria.auth.util.Pkce
import com.calteria.auth.util.Utils
import com.calteria.auth.util.getLocalizedString

internal class AuthCallbackActivity : AppCompatActivity() {

    /**
     * The factory's arguments are used only when the store holds no view model yet. A recreated
     * activity therefore keeps the instance built with the first code verifier and redirect URI.
     */
    private val viewModel: AuthCallbackViewModel by viewModels {
        AuthCallbackViewModelFactory(
            InjectorUtil.provideAuthRepository(this),
            AuthUtil.getAccessKey(this),
            Pkce.getCodeVerifier(),
            AuthUtil.buildRedirectUri(this)
        )
    }

    private lateinit var actionTextView: TextView

    /**
     * When true, the next onResume passes without a code. onResume resets it to false after every
     * check.
     */
    private var startAuth = false

    /**
     * The code from the latest redirect. A non-empty value keeps onResume from finishing the
     * activity.
     */
    private var authCode: String? = null

    /**
     * Set once the flow has opened the browser, so that a recreated activity does not open it
     * again when the view model hands it the same result anew.
     */
    private var browserOpened = false

    private var targetAction: String? = ACTION_LOGIN

    private fun finishResultOk() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * A logout query parameter wins over a code: a link carrying both finishes with RESULT_OK, and
     * the code is never read. An intent without data changes nothing here.
     */
    private fun handleDeepLinks(intent: Intent) {
        intent.data?.let {
            Log.d(TAG, "Deep link: $it")
            if (it.getQueryParameter(LOGOUT_PARAM) != null) {
                // API Logout
                finishResultOk()
                return
            }

            authCode = it.getQueryParameter(CODE_PARAM)
            authCode?.let { code ->
                // set code to ViewModel
                viewModel.setCode(code)
            }
        }
    }

    // API AUTH START
    private fun onAuth(result: Result<Unit>) {
        // Any non-loading result finishes the activity. Errors also use RESULT_OK, so the caller
        // tells them apart by EXTRA_ERROR rather than EXTRA_USER.
        val isLoading = result is Result.Loading
        if (!isLoading) {
            when (result) {
                is Result.Success<*> -> {
                    val resultIntent = Intent()
                    resultIntent.putExtra(CalteriaAuth.EXTRA_USER, CalteriaAuth.getUser(this))
                    setResult(Activity.RESULT_OK, resultIntent)

                }
                is Result.Error -> {
                    // A null error or message becomes the text "null" through toString().
                    val errMessage = result.error?.message.toString()
                    setErrorResult(errMessage)
                }
            }
        }
        if (!isLoading) finish()
    }
    // API AUTH END

    // API LOGOUT START
    private fun onLogout(result: Result<Boolean>) {
        val isLoading = result is Result.Loading
        if (!isLoading) {
            when (result) {
                is Result.Success<*> -> if (!browserOpened) {
                    if (!intent.getBooleanExtra(EXTRA_WEB_LOGOUT, false)) {
                        // finish with success
                        viewModel.clearLocalData()
                        finishResultOk()
                    } else {
                        if (viewModel.whitelabel == null) {
                            // web logout is not possible without whitelabel
                            viewModel.clearLocalData()
                            finishResultOk()
                        } else {
                            // finish web logout
                            val url = viewModel.buildWebLogoutUrl()
                            viewModel.clearLocalData()
                            if (url == null) {
                                finishResultOk()
                            } else {
                                // Example: with web logout and a whitelabel, the browser opens. If
                                // the user comes back without the logout link, onResume finds
                                // startAuth false and no code and finishes without a result. The
                                // caller then gets RESULT_CANCELED, though local data is already
                                // cleared.
                                Utils.launchUrl(this, url)
                                browserOpened = true
                            }
                        }
                    }
                }
                is Result.Error -> {
                    val errMessage = result.error?.message.toString()
                    setErrorResult(errMessage)
                    finish()
                }
            }
        }
    }
    // API LOGOUT END

    // API SIGNUP/LOGIN START
    private fun setErrorResult(errMessage: String) {
        val resultIntent = Intent()
        resultIntent.putExtra(CalteriaAuth.EXTRA_ERROR, errMessage)
        setResult(Activity.RESULT_OK, resultIntent)
    }

    private fun onWhitelabel(result: Result<Whitelabel>) {
        val isLoading = result is Result.Loading
        if (!isLoading) {
            when (result) {
                is Result.Success<*> -> if (!browserOpened) {
                    // Signup is chosen by the launching intent's action; any other action that
                    // reaches here builds the login URL.
                    val isSignup = intent.action == ACTION_SIGNUP
                    val authUri = viewModel.buildAuthUrl(isSignup)
                    Utils.launchUrl(this, authUri)
                    browserOpened = true
                }
                is Result.Error -> {
                    Log.e(TAG, "onWhitelabel", result.error)
                    val errMessage = result.error?.message.toString()
                    setErrorResult(errMessage)
                    // An outdated API keeps the activity open behind the dialog. The error result
                    // is already set, and dismissing the dialog finishes the activity with it.
                    if (result.error is ApiOutdatedException) {
                        ApiIssueDialog.show(this, finishOnDismiss = true)
                    } else {
                        finish()
                    }
                }
            }
        }
    }
    // API SIGNUP/LOGIN END

    private fun updateUI() {
        // A deep-link intent carries none of the three actions, so it falls to the fallback
        // resource.
        val actionText = when (targetAction) {
            ACTION_LOGIN -> R.string.com_calteria_sdk_loggingin
            ACTION_SIGNUP -> R.string.com_calteria_sdk_signingup
            ACTION_LOGOUT -> R.string.com_calteria_sdk_signingout
            else -> R.string.com_calteria_sdk_empty_str
        }
        actionTextView.text = getLocalizedString(actionText, viewModel.locale)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_callback)

        actionTextView = findViewById(R.id.auth_callback_action)

        viewModel.onAuth.observe(this, Observer { onAuth(it) })
        viewModel.onLogout.observe(this, Observer { onLogout(it) })
        viewModel.onWhitelabel.observe(this, Observer { onWhitelabel(it) })

        targetAction = intent.action
        updateUI()

        if (savedInstanceState != null) {
            // Recreated: the flow already runs. The first onResume passes unless the browser was
            // opened, and then only with a code.
            browserOpened = savedInstanceState.getBoolean(STATE_BROWSER_OPENED)
            authCode = savedInstanceState.getString(STATE_AUTH_CODE)
            startAuth = !browserOpened
            return
        }
        when (intent.action) {
            ACTION_LOGIN, ACTION_SIGNUP -> {
                startAuth = true
                viewModel.loadWhitelabel()
            }
            ACTION_LOGOUT -> {
                startAuth = true
                viewModel.logout()
            }
            else -> {
                // Any other action is treated as a deep link. With a code, the activity waits for
                // onAuth. Without one, onResume finishes it at once, since startAuth stays false.
                handleDeepLinks(intent)
            }
        }
    }

    /**
     * These two values are what the recreated branch of onCreate reads back to rebuild the
     * onResume check.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_BROWSER_OPENED, browserOpened)
        outState.putString(STATE_AUTH_CODE, authCode)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onNewIntent runs before the following onResume, so a code arriving here stops that
        // onResume from finishing the activity.
        handleDeepLinks(intent)
    }

    override fun onResume() {
        super.onResume()
        // Example: login launches with startAuth true, so the first onResume only clears it. After
        // the browser opens, coming back with no code finds both conditions true and finishes.
        if (!startAuth && TextUtils.isEmpty(authCode)) {
            finish()
        }
        startAuth = false
    }

    companion object {

        private const val TAG = "AuthCallbackActivity"
        private const val ACTION_LOGIN = "com.calteria.android.auth.action.LOGIN"
        private const val ACTION_SIGNUP = "com.calteria.android.auth.action.SIGNUP"
        private const val ACTION_LOGOUT = "com.calteria.android.auth.action.API_LOGOUT"

        private const val EXTRA_WEB_LOGOUT = "web_logout"

        private const val CODE_PARAM = "code"
        private const val LOGOUT_PARAM = "logout"

        private const val STATE_BROWSER_OPENED = "browser_opened"
        private const val STATE_AUTH_CODE = "auth_code"

        /**
         * Login and signup both start for result with REQUEST_CODE_AUTH. logoutAction uses
         * REQUEST_CODE_LOGOUT and passes the web-logout flag that onLogout reads.
         */
        fun loginAction(ctx: Activity) {
            val intent = Intent(ctx, AuthCallbackActivity::class.java)
            intent.action = ACTION_LOGIN
            ctx.startActivityForResult(intent, CalteriaAuth.REQUEST_CODE_AUTH)
        }

        fun signupAction(ctx: Activity) {
            val intent = Intent(ctx, AuthCallbackActivity::class.java)
            intent.action = ACTION_SIGNUP
            ctx.startActivityForResult(intent, CalteriaAuth.REQUEST_CODE_AUTH)
        }

        fun logoutAction(ctx: Activity, webLogout: Boolean) {
            val intent = Intent(ctx, AuthCallbackActivity::class.java)
            intent.action = ACTION_LOGOUT
            intent.putExtra(EXTRA_WEB_LOGOUT, webLogout)
            ctx.startActivityForResult(intent, CalteriaAuth.REQUEST_CODE_LOGOUT)
        }
    }
}
