/*
 * Repository pairs the network ApiService with a Storage so that the auth state (token, user,
 * whitelabel, client ID, locale) lives only in storage and each property read goes straight back
 * to it. The load and refresh methods call the server and write the result back to storage, which
 * the authenticated calls then read. A whitelabel must therefore be stored through loadWhitelabel
 * before loadToken, refreshToken or the bearer-token calls can run, and a token must be stored
 * before loadUser, addDataPoints, getCurrentQuestData or proceedPayment. loadWhitelabels also
 * rejects servers whose minimum API version is above this client's.
 */
package com.calteria.auth.repository

import android.content.Context
import com.calteria.auth.api.ApiService
import com.calteria.auth.model.BaseStatusResp
import com.calteria.auth.model.DataPoint
import com.calteria.auth.model.DataPointModel
import com.calteria.auth.model.QuestData
import com.calteria.auth.model.RegisterUserResp
import com.calteria.auth.model.Token
import com.calteria.auth.model.User
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.util.ApiOutdatedException
import com.calteria.auth.util.Constants
import com.calteria.auth.util.InjectorUtil
import java.util.Locale

class Repository(private val apiService: ApiService, private val storage: Storage) {

    companion object {
        /**
         * Volatile makes an instance written inside the lock visible to threads that read it
         * outside the lock.
         */
        @Volatile
        private var instance: Repository? = null

        @JvmStatic
        fun getInstance(ctx: Context) =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building a Repository.
                instance ?: Repository(InjectorUtil.provideApiService(ctx), InjectorUtil.provideStorage(ctx)).also { instance = it }
            }
    }

    /**
     * Returns null until loadToken, loadTokenByPassword or refreshToken has stored a token, and
     * again after clearLocalData.
     */
    val token: Token?
        get() = storage.getToken()

    val user: User?
        get() = storage.getUser()

    val whitelabel: Whitelabel?
        get() = storage.getWhitelabel()

    var clientId: String
        get() = storage.getClientId()
        set(clientId) { storage.setClientId(clientId) }

    val whitelabelId: String
        get() = storage.getWhitelabelId()

    private fun removeToken() {
        storage.removeToken()
    }

    private fun removeUser() {
        storage.removeUser()
    }

    private fun removeWhitelabel() {
        storage.removeWhitelabel()
    }

    private fun setToken(token: Token) {
        storage.setToken(token)
    }

    private fun setUser(user: User) {
        storage.setUser(user)
    }

    private fun setWhitelabel(whitelabel: Whitelabel) {
        storage.setWhitelabel(whitelabel)
    }

    suspend fun addDataPoints(dataPoints: List<DataPoint>): BaseStatusResp {
        // Both checks throw before any network call, so a missing token or whitelabel never
        // reaches the server.
        val token = this.token ?: throw NullPointerException("The token can't be null.")
        val whitelabel = this.whitelabel ?: throw NullPointerException("Whitelabel can't be null.")

        // The endpoint is the whitelabel's base url with the path appended, so the stored
        // whitelabel decides which server receives the data.
        return apiService.addDataPoints(whitelabel.url + "/api/v1/me/data_point_collection", "Bearer ${token.accessToken}", DataPointModel(dataPoints))
    }

    /**
     * Only user, token and whitelabel are removed; clientId, whitelabelId, locale and any stored
     * API update URL stay in storage.
     */
    fun clearLocalData() {
        removeUser()
        removeToken()
        removeWhitelabel()
    }

    suspend fun getCurrentQuestData(): QuestData {
        val token = this.token ?: throw NullPointerException("The token can't be null.")
        val whitelabel = this.whitelabel ?: throw NullPointerException("Whitelabel can't be null.")

        return apiService.getCurrentQuestData(whitelabel.url + Constants.QUEST_ENDPOINT, "Bearer ${token.accessToken}")
    }

    suspend fun loadJwtToken(accessKey: String): String {
        return apiService.getJwtToken(accessKey).token
    }

    suspend fun loadToken(code: String?, grantType: String, redirectUri: String?, codeVerifier: String?): Token {
        val whitelabel = this.whitelabel ?: throw NullPointerException("The whitelabel can't be null.")
        // Uses the stored clientId property, so it must be set before this call.
        val token = apiService.getToken(whitelabel.tokenUrl, clientId, code, grantType, redirectUri, codeVerifier)

        setToken(token)

        return token
    }

    suspend fun loadTokenByPassword(tokenUrl: String, clientId: String, username: String?, password: String?): Token {
        // Needs no stored whitelabel because the token URL and client ID come in as arguments; the
        // clientId argument is not written to storage.
        val token = apiService.getTokenByPassword(tokenUrl, clientId, login = username, password = password)

        setToken(token)

        return token
    }

    suspend fun loadUser(profileUrl: String? = null): User {
        val token = this.token ?: throw NullPointerException("The token can't be null.")
        // The profile URL comes from the argument first, then from the stored whitelabel; only
        // when both are null does this throw, after the token check.
        val responseUser = apiService.getUser(profileUrl ?: whitelabel?.profileUrl ?: throw NullPointerException("The whitelabel can't be null."), "Bearer ${token.accessToken}")

        setUser(responseUser.user)

        return responseUser.user
    }

    suspend fun loadWhitelabel(jwtToken: String, whitelabelId: String): Whitelabel {
        // The same whitelabelId goes to loadWhitelabels, so a version rejection can still record
        // that whitelabel's update URL.
        val whitelabel = loadWhitelabels(jwtToken, whitelabelId).firstOrNull { it.slug == whitelabelId } ?: throw NullPointerException("The whitelabel '$whitelabelId' does not exist.")

        setWhitelabel(whitelabel)

        return whitelabel
    }

    suspend fun loadWhitelabels(jwtToken: String, whitelabelId: String? = null): List<Whitelabel> {
        val whitelabelsResp = apiService.getWhitelabels(jwtToken)

        // Reject the response when the server requires a newer API version than this client supports
        whitelabelsResp.minVersion.toFloat().let { minVersion ->
            val apiVersion = Constants.API_MIN_VERSION.toFloat()

            // Both versions are compared as floats, so "1.10" becomes 1.1 and counts as lower than
            // "1.9"; a non-numeric string makes toFloat throw.
            if (apiVersion < minVersion) {
                if (whitelabelId != null) {
                    // The update URL is stored before the exception so a caller that catches
                    // ApiOutdatedException can read it from storage.
                    whitelabelsResp.whitelabels.firstOrNull { it.slug == whitelabelId }?.let { whitelabel -> storage.setApiUpdateUrl(whitelabel.url) }
                }

                throw ApiOutdatedException("API is outdated. Current version: $apiVersion. Actual version: $minVersion.")
            }
        }

        return whitelabelsResp.whitelabels
    }

    suspend fun logout(logoutUrl: String): String {
        return apiService.logout(logoutUrl)
    }

    suspend fun proceedPayment(paymentId: String?, amount: Int?): BaseStatusResp {
        val token = this.token ?: throw NullPointerException("The token can't be null.")
        val whitelabel = this.whitelabel ?: throw NullPointerException("Whitelabel can't be null.")

        return apiService.proceedPayment(whitelabel.url + "/api/v1/payments", "Bearer ${token.accessToken}", paymentId, amount)
    }

    suspend fun refreshToken(): Token {
        val token = this.token
        val whitelabel = this.whitelabel

        // Checking each value on its own lets the compiler smart-cast both to non-null for the
        // call below and gives a separate message for each.
        if (token == null) {
            throw NullPointerException("The token can't be null.")
        } else if (whitelabel == null) {
            throw NullPointerException("The whitelabel can't be null.")
        }

        // The new token overwrites the old one in storage, so the previous refresh token is not
        // kept.
        val newToken = apiService.refreshToken(whitelabel.tokenUrl, clientId, refreshToken = token.refreshToken)

        setToken(newToken)

        return newToken
    }

    suspend fun registerUser(clientId: String, clientSecret: String, username: String?, password: String?, email: String?, checkTermsOfUse: Boolean): RegisterUserResp {
        return apiService.registerUser(clientId, clientSecret, username, password, password, email, checkTermsOfUse)
    }

    /**
     * Unlike loadUser, always uses the stored whitelabel's profileUrl and accepts no override.
     */
    suspend fun reloadUser(): User {
        val token = this.token
        val whitelabel = this.whitelabel

        if (token == null || whitelabel == null) {
            throw NullPointerException("The token and/or whitelabel can't be null.")
        }

        val responseUser = apiService.getUser(whitelabel.profileUrl, "Bearer ${token.accessToken}")

        setUser(responseUser.user)

        return responseUser.user
    }

    var locale: Locale
        get() = storage.getLocale()
        set(locale) {
            // Languages outside SUPPORTED_LANGUAGES fall back to English, so reading locale after
            // setting one such as Locale("xx") returns Locale.ENGLISH.
            storage.setLocale(if (Constants.SUPPORTED_LANGUAGES.contains(locale.language)) locale else Locale.ENGLISH)
        }

    /**
     * Only the ID is stored; loadWhitelabel does not call this, so callers set it separately.
     */
    fun setWhitelabelId(whitelabelId: String) {
        storage.setWhitelabelId(whitelabelId)
    }
}
