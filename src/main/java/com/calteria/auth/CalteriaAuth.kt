package com.calteria.auth

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.calteria.auth.model.DataPoint
import com.calteria.auth.model.QuestData
import com.calteria.auth.model.Token
import com.calteria.auth.model.User
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.ui.ApiIssueDialog
import com.calteria.auth.ui.AuthCallbackActivity
import com.calteria.auth.util.ApiOutdatedException
import com.calteria.auth.util.AuthUtil
import com.calteria.auth.util.InjectorUtil
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Keep
object CalteriaAuth {
    private const val TAG = "CalteriaAuth"

    const val REQUEST_CODE_AUTH = 256
    /**
     * Evaluates to 257, one above the auth request code, so the two results can be told apart.
     */
    const val REQUEST_CODE_LOGOUT = REQUEST_CODE_AUTH + 1

    const val EXTRA_ERROR = "com.calteria.android.auth.extra.ERROR"
    const val EXTRA_USER = "com.calteria.android.auth.extra.USER"

    /**
     * Sets internal client id and whitelabel id.
     * If no whitelabel id is passed, it is read from the app's meta-data or resources.
     * Local data is cleared when the whitelabel changes.
     *
     * @param ctx Context
     * @param clientId client id
     * @param whitelabelId explicit whitelabel id (optional)
     */
    @JvmStatic
    @JvmOverloads
    fun init(
        ctx: Context,
        clientId: String,
        whitelabelId: String? = null
    ) {
        // The client id is trimmed so stray whitespace from config does not reach the backend.
        InjectorUtil.provideAuthRepository(ctx).clientId = clientId.trim()
        var wlId = whitelabelId
        // The whitelabel id is resolved in order: explicit argument, then app meta-data, then
        // resources. An empty string counts as absent at each step.
        if (wlId.isNullOrEmpty()) {
            wlId = AuthUtil.getWhitelabelIdFromMeta(ctx)
        }
        if (wlId.isNullOrEmpty()) {
            wlId = AuthUtil.getWhitelabelIdFromRes(ctx)
        }
        InjectorUtil.provideAuthRepository(ctx).apply {
            // Local data is cleared whenever the resolved id differs from the cached whitelabel's
            // slug, including when nothing is cached yet. If both the id and the cached slug are
            // null, nothing is cleared.
            if (wlId != this.whitelabel?.slug) {
                clearLocalData()
            }
            // The new id is assigned only after clearing, so clearing never acts on the new id.
            setWhitelabelId(wlId)
        }
    }

    /**
     * Gets [User] instance.
     *
     * @param ctx Context
     * @return [User] instance if available or null
     */
    @JvmStatic
    fun getUser(ctx: Context): User? {
        return InjectorUtil.provideAuthRepository(ctx).user
    }

    /**
     * Gets current quest information.
     *
     * @param ctx Context
     * @param listener OnResult listener
     */
    @JvmStatic
    fun loadCurrentQuest(ctx: Context, listener: OnResult<QuestData>) {
        getCoroutineScope(ctx).launch {
            var error: Throwable? = null

            val data = withContext(Dispatchers.IO) {
                val repository = InjectorUtil.provideAuthRepository(ctx)
                try {
                    repository.getCurrentQuestData()
                } catch (e: Exception) {
                    Log.e(TAG, "loadCurrentQuest", e)
                    // The error is set inside the IO block and read only after withContext
                    // returns, so the listener sees the exception from that block.
                    error = e
                    null
                }
            }
            if (data != null) {
                listener.onSuccess(data)
            } else {
                // Also reached with a null error when the repository returns null without
                // throwing.
                listener.onFailure(error)
            }
        }
    }

    @JvmStatic
    fun addDataPoints(ctx: Context, dataPoints: List<DataPoint>, listener: OnResult<Void?>) {
        getCoroutineScope(ctx).launch {
            var error: Throwable? = null
            val result = withContext(Dispatchers.IO) {
                val repository = InjectorUtil.provideAuthRepository(ctx)
                try {
                    repository.addDataPoints(dataPoints)
                } catch (e: Exception) {
                    Log.e(TAG, "addDataPointCollection", e)
                    error = e
                    null
                }
            }
            if (result != null) {
                // The listener is typed Void, so success always passes null.
                listener.onSuccess(null)
            } else {
                listener.onFailure(error)
            }
        }
    }


    /**
     * Gets [Token] instance.
     *
     * @param ctx Context
     * @return [Token] instance if available or null
     */
    @JvmStatic
    fun getToken(ctx: Context): Token? {
        return InjectorUtil.provideAuthRepository(ctx).token
    }

    /**
     * Gets current [Whitelabel] instance.
     *
     * @param ctx Context
     * @return [Whitelabel] instance if available or null
     */
    @JvmStatic
    fun getWhitelabel(ctx: Context): Whitelabel? {
        return InjectorUtil.provideAuthRepository(ctx).whitelabel
    }

    /**
     * Loads whitelabel data.
     *
     * @param ctx Context of Activity
     * @param listener callback listener
     */
    @JvmStatic
    fun loadWhitelabel(ctx: Context, listener: OnResult<Void?>) {
        getCoroutineScope(ctx).launch {
            var error: Throwable? = null

            // download whitelabel file
            val wl = withContext(Dispatchers.IO) {
                val repository = InjectorUtil.provideAuthRepository(ctx)
                // The access key and whitelabel id are read before the try. Exceptions from these
                // reads are not caught here.
                val accessKey = AuthUtil.getAccessKey(ctx)
                val whitelabelId = repository.whitelabelId
                try {
                    val token = repository.loadJwtToken(accessKey)
                    repository.loadWhitelabel(token, whitelabelId)
                } catch (e: Exception) {
                    Log.e(TAG, "loadWhitelabel", e)
                    error = e
                    null
                }
            }
            if (wl != null) {
                listener.onSuccess(null)
            } else {
                // On an outdated API the dialog is shown before the listener hears of the failure.
                // Other errors only reach the listener.
                if (error is ApiOutdatedException) {
                    ApiIssueDialog.show(ctx)
                }
                listener.onFailure(error)
            }
        }
    }

    /**
     * Performs Login action
     *
     * @param ctx Context
     * @param locale Locale
     */
    @JvmStatic
    fun login(ctx: Activity, locale: Locale = Locale.ENGLISH) {
        InjectorUtil.provideAuthRepository(ctx).apply {
            // The locale is stored before the auth flow starts, so the flow can use it.
            this.locale = locale
            // Lazy init uses only the client id from app config, so the whitelabel id is resolved
            // again from meta-data or resources.
            if (clientId.isEmpty()) {
                init(ctx, AuthUtil.getClientId(ctx))
            }
        }
        // Start an auth flow:
        AuthCallbackActivity.loginAction(ctx)
    }

    /**
     * Performs Signup action.
     *
     * @param ctx Context
     * @param locale Locale
     */
    @JvmStatic
    fun signup(ctx: Activity, locale: Locale = Locale.ENGLISH) {
        InjectorUtil.provideAuthRepository(ctx).apply {
            this.locale = locale
            if (clientId.isEmpty()) {
                init(ctx, AuthUtil.getClientId(ctx))
            }
        }

        // Start an auth flow:
        AuthCallbackActivity.signupAction(ctx)
    }

    /**
     * Performs login action with email + password credentials.
     *
     * @param ctx Context
     * @param username username or email
     * @param password password
     * @param listener callback listener
     */
    @JvmStatic
    fun loginByPassword(
        ctx: Context,
        username: String?,
        password: String?,
        listener: OnResult<Void?>
    ) {
        getCoroutineScope(ctx).launch {
            var error: Throwable? = null

            // log the user in with the passed credentials
            val user = withContext(Dispatchers.IO) {
                val repository = InjectorUtil.provideAuthRepository(ctx)
                // This runs on the IO dispatcher, so lazy init from app config happens off the
                // main thread.
                if (repository.clientId.isEmpty()) {
                    init(ctx, AuthUtil.getClientId(ctx))
                }

                // connect to backend server
                val clientId = repository.clientId
                val accessKey = AuthUtil.getAccessKey(ctx)
                val whitelabelId = repository.whitelabelId
                try {
                    val token = repository.loadJwtToken(accessKey)

                    // download whitelabel file
                    val whitelabel = repository.loadWhitelabel(token, whitelabelId)

                    // download OAuth2 tokens
                    repository.loadTokenByPassword(
                        whitelabel.tokenUrl,
                        clientId,
                        username,
                        password
                    )

                    // download user
                    repository.loadUser(whitelabel.profileUrl)
                } catch (e: Exception) {
                    Log.e(TAG, "loginByPassword", e)
                    error = e
                    null
                }
            }
            // If loadUser returns null without throwing, onFailure receives a null error.
            if (user != null) {
                listener.onSuccess(null)
            } else {
                if (error is ApiOutdatedException) {
                    ApiIssueDialog.show(ctx)
                }
                listener.onFailure(error)
            }
        }
    }

    /**
     * Reloads [user] data again.
     *
     * @param ctx Context
     * @param listener callback listener
     */
    @JvmStatic
    fun reloadUser(
        ctx: Context,
        listener: OnResult<Void?>
    ) {
        getCoroutineScope(ctx).launch {
            var error: Throwable? = null

            val user = withContext(Dispatchers.IO) {
                try {
                    val repository = InjectorUtil.provideAuthRepository(ctx)
                    repository.reloadUser()
                } catch (e: Exception) {
                    Log.e(TAG, "reloadUser", e)
                    error = e
                    null
                }
            }
            if (user != null) {
                listener.onSuccess(null)
            } else {
                listener.onFailure(error)
            }
        }
    }

    /**
     * Refreshes app's [token].
     *
     * @param ctx Context
     * @param listener callback listener
     */
    @JvmStatic
    fun refreshToken(
        ctx: Context,
        listener: OnResult<Void?>
    ) {
        getCoroutineScope(ctx).launch {
            var error: Throwable? = null

            val token = withContext(Dispatchers.IO) {
                try {
                    val repository = InjectorUtil.provideAuthRepository(ctx)
                    repository.refreshToken()
                } catch (e: Exception) {
                    Log.e(TAG, "refreshToken", e)
                    error = e
                    null
                }
            }
            if (token != null) {
                listener.onSuccess(null)
            } else {
                listener.onFailure(error)
            }
        }
    }

    @JvmStatic
    fun proceedPayment(
        ctx: Context,
        paymentId: String?,
        amount: Int?,
        listener: OnResult<Void?>
    ) {
        getCoroutineScope(ctx).launch {
            var error: Throwable? = null
            val result = withContext(Dispatchers.IO) {
                val repository = InjectorUtil.provideAuthRepository(ctx)
                try {
                    repository.proceedPayment(paymentId, amount)
                } catch (e: Exception) {
                    Log.e(TAG, "proceedPayment", e)
                    error = e
                    null
                }
            }
            // A null result from the repository counts as failure even without an exception.
            if (result != null) {
                listener.onSuccess(null)
            } else {
                listener.onFailure(error)
            }
        }
    }

    /**
     * Registers a new third-party user.
     *
     * @param ctx Context
     * @param clientSecret client secret
     * @param username user name (optional)
     * @param password password
     * @param email email
     * @param checkTermsOfUse user consent about terms of use
     * @param listener callback listener
     */
    @JvmStatic
    fun registerUser(
        ctx: Context,
        clientSecret: String,
        username: String?,
        password: String?,
        email: String?,
        checkTermsOfUse: Boolean,
        listener: OnResult<Void?>
    ) {
        getCoroutineScope(ctx).launch {
            var error: Throwable? = null

            val resp = withContext(Dispatchers.IO) {
                // clientId is read after the possible init, so it holds the freshly set value.
                val clientId = InjectorUtil.provideAuthRepository(ctx).run {
                    if (clientId.isEmpty()) {
                        init(ctx, AuthUtil.getClientId(ctx))
                    }
                    clientId
                }
                try {
                    val repository = InjectorUtil.provideAuthRepository(ctx)
                    repository.registerUser(
                        clientId,
                        clientSecret,
                        username,
                        password,
                        email,
                        checkTermsOfUse
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "registerUser", e)
                    error = e
                    null
                }
            }
            // Success requires a valid response. A response that parses but is not valid reaches
            // onFailure with a null error, because no exception was thrown.
            if (resp?.isValid() == true) {
                listener.onSuccess(null)
            } else {
                listener.onFailure(error)
            }
        }
    }

    /**
     * Performs logout action.
     *
     * @param webLogout true to also perform a web logout
     */
    @JvmStatic
    @JvmOverloads
    fun logout(ctx: Activity, webLogout: Boolean = false) {
        AuthCallbackActivity.logoutAction(ctx, webLogout)
    }

    // Private

    private fun getCoroutineScope(ctx: Context): CoroutineScope {
        return if (ctx is AppCompatActivity) {
            ctx.lifecycleScope
        } else {
            CoroutineScope(Dispatchers.Main)
        }
    }
}
