/*
 * Runs the authorization-code callback flow. Three trigger events each start a coroutine on the IO
 * dispatcher that emits Loading and then either Success or Error. The whitelabel flow first
 * fetches a JWT with the access key and then the whitelabel. The code flow exchanges the code for
 * a token and then loads the user. Helper methods build the authorize and web-logout URLs from
 * repository state.
 */
package com.calteria.auth.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.calteria.auth.model.Result
import com.calteria.auth.model.Token
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.repository.Repository
import com.calteria.auth.util.AuthUtil
import com.calteria.auth.util.Pkce
import com.calteria.auth.util.SingleLiveEvent
import java.util.Locale
import kotlinx.coroutines.Dispatchers

class AuthCallbackViewModel(
    private val repository: Repository,
    private val accessKey: String,
    private val codeVerifier: String,
    private val redirectUri: String,
) : ViewModel() {

    /**
     * Sent with every token exchange, together with the constructor's redirect URI and code
     * verifier.
     */
    private val grantType: String = "authorization_code"
    private val _loadWhitelabel = SingleLiveEvent<Unit>()
    /**
     * Each loadWhitelabel call re-runs this block, so the JWT and the whitelabel are fetched again
     * every time. The JWT must come first because the whitelabel request needs it.
     */
    val onWhitelabel: LiveData<Result<Whitelabel>> = _loadWhitelabel.switchMap {
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Result.Loading())

            try {
                val jwt: String = repository.loadJwtToken(accessKey)
                val whitelabel: Whitelabel = repository.loadWhitelabel(jwt, repository.whitelabelId)

                emit(Result.Success(whitelabel))
            } catch (e: Exception) {
                emit(Result.Error(e))
            }
        }
    }

    private val code: SingleLiveEvent<String> = SingleLiveEvent<String>()
    val onAuth: LiveData<Result<Unit>> = code.switchMap { codeValue ->
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Result.Loading())

            try {
                // If codeValue is null, the NullPointerException is caught below and emitted as
                // Error.
                repository.loadToken(codeValue!!, grantType, redirectUri, codeVerifier)
                // Runs only after loadToken returns, because a throwing token exchange skips
                // straight to the catch.
                repository.loadUser()

                emit(Result.Success())
            } catch (e: Exception) {
                emit(Result.Error(e))
            }
        }
    }
    private val _onLogout: SingleLiveEvent<String> = SingleLiveEvent<String>()
    val onLogout: LiveData<Result<Boolean>> = _onLogout.switchMap { apiLogoutUrl ->
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Result.Loading())

            // A null URL means no server call is made, and the result is reported as a successful
            // logout.
            if (apiLogoutUrl == null) {
                emit(Result.Success(true))
                return@liveData
            }

            try {
                repository.logout(apiLogoutUrl)
                emit(Result.Success(true))
            } catch (e: Exception) {
                emit(Result.Error(e))
            }
        }
    }

    val locale: Locale
        get() = repository.locale

    val whitelabel: Whitelabel?
        get() = repository.whitelabel

    fun loadWhitelabel() {
        _loadWhitelabel.call()
    }

    fun setCode(code: String) {
        this.code.postValue(code)
    }

    fun logout() {
        _onLogout.setValue(null)
    }

    fun clearLocalData() {
        repository.clearLocalData()
    }

    /**
     * The flag is passed on as text, so true becomes "true". The !! throws when the repository has
     * no whitelabel or its authorizeUrl is null.
     */
    fun buildAuthUrl(forceRegistration: Boolean): String {
        val authUrl = repository.whitelabel?.authorizeUrl!!
        val codeVerifier = Pkce.getCodeVerifier()
        val codeChallenge = Pkce.generateCodeChallenge(codeVerifier)
        val clientId = repository.clientId
        val locale = repository.locale
        val forceRegistrationStr = forceRegistration.toString()

        return AuthUtil.buildAuthUrl(
            authUrl,
            codeChallenge,
            redirectUri,
            clientId,
            locale,
            forceRegistrationStr
        )
    }

    fun buildWebLogoutUrl(): String? {
        val whitelabel: Whitelabel? = whitelabel
        val token: Token? = repository.token
        val accessToken = token?.accessToken

        // Returns null when either value is missing, so callers can tell there is no web logout
        // URL to open.
        if (whitelabel == null || accessToken == null) {
            return null
        }

        return AuthUtil.buildWebLogoutUrl(whitelabel.url, accessToken, redirectUri)
    }
}
