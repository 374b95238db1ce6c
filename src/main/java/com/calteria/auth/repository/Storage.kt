/*
 * Keeps the SDK's settings and cached session objects in the app's default SharedPreferences,
 * shared through one process-wide instance. Plain values are stored as strings, while Token, User
 * and Whitelabel are stored as JSON through kotlinx.serialization. Getters fall back to defaults
 * or null when a key is absent. Writes use apply, so later reads see the change at once while the
 * disk write happens in the background.
 */
package com.calteria.auth.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.calteria.auth.model.Token
import com.calteria.auth.model.User
import com.calteria.auth.model.Whitelabel
import java.util.Locale
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class Storage private constructor(private val prefs: SharedPreferences) {
    companion object {
        private const val PREF_API_UPDATE_URL = "com_calteria_sdk_pref_api_update_url"
        private const val PREF_API_WHITELABEL_ID = "com_calteria_sdk_pref_api_whitelabel_id"
        private const val PREF_CLIENT_ID = "com_calteria_sdk_pref_client_id"
        private const val PREF_LOCALE = "com_calteria_sdk_pref_locale"
        private const val PREF_TOKEN = "com_calteria_sdk_pref_token"
        private const val PREF_USER = "com_calteria_sdk_pref_user"
        private const val PREF_WHITELABEL = "com_calteria_sdk_pref_whitelabel"

        /**
         * Volatile lets a thread that skips the lock still see a fully built instance.
         */
        @Volatile
        private var instance: Storage? = null

        /**
         * Uses double-checked locking: the second null check inside the lock stops two racing
         * threads from each creating an instance. Only the first caller's context is used.
         */
        @JvmStatic fun getInstance(context: Context): Storage = instance ?: synchronized(this) {
            instance ?: Storage(PreferenceManager.getDefaultSharedPreferences(context)).also {
                instance = it
            }
        }
    }

    fun getApiUpdateUrl(): String? = prefs.getString(PREF_API_UPDATE_URL, null)

    fun setApiUpdateUrl(apiUpdateUrl: String) {
        prefs.edit().putString(PREF_API_UPDATE_URL, apiUpdateUrl).apply()
    }

    /**
     * Yields an empty string until setClientId has been called.
     */
    fun getClientId(): String = prefs.getString(PREF_CLIENT_ID, "")!!

    fun setClientId(clientId: String) {
        prefs.edit().putString(PREF_CLIENT_ID, clientId).apply()
    }

    /**
     * Only the language survives a round trip: Locale("pt", "BR") is saved as "pt" and read back
     * as Locale("pt"). An unset locale reads as English.
     */
    fun getLocale(): Locale = prefs.getString(PREF_LOCALE, null)?.let { Locale(it) } ?: Locale.ENGLISH

    fun setLocale(locale: Locale) {
        prefs.edit().putString(PREF_LOCALE, locale.language).apply()
    }

    /**
     * ignoreUnknownKeys lets stored JSON that has extra fields still decode. The result is null
     * only when nothing is stored.
     */
    fun getToken(): Token? = prefs.getString(PREF_TOKEN, null)?.let { Json { ignoreUnknownKeys = true }.decodeFromString(it) }

    fun setToken(token: Token) {
        prefs.edit().putString(PREF_TOKEN, Json { ignoreUnknownKeys = true }.encodeToString(token)).apply()
    }

    fun removeToken() {
        prefs.edit().remove(PREF_TOKEN).apply()
    }

    fun getUser(): User? = prefs.getString(PREF_USER, null)?.let { Json { ignoreUnknownKeys = true }.decodeFromString(it) }

    fun setUser(user: User) {
        prefs.edit().putString(PREF_USER, Json { ignoreUnknownKeys = true }.encodeToString(user)).apply()
    }

    fun removeUser() {
        prefs.edit().remove(PREF_USER).apply()
    }

    fun getWhitelabel(): Whitelabel? = prefs.getString(PREF_WHITELABEL, null)?.let { Json { ignoreUnknownKeys = true }.decodeFromString(it) }

    fun setWhitelabel(whitelabel: Whitelabel) {
        prefs.edit().putString(PREF_WHITELABEL, Json { ignoreUnknownKeys = true }.encodeToString(whitelabel)).apply()
    }

    fun removeWhitelabel() {
        prefs.edit().remove(PREF_WHITELABEL).apply()
    }

    /**
     * Unlike the other string getters, the default here is "calteria" rather than null or empty.
     */
    fun getWhitelabelId(): String = prefs.getString(PREF_API_WHITELABEL_ID, "calteria")!!

    /**
     * Passing null to putString removes the key, so a null id makes getWhitelabelId fall back to
     * "calteria" again.
     */
    fun setWhitelabelId(whitelabelId: String?) {
        prefs.edit().putString(PREF_API_WHITELABEL_ID, whitelabelId).apply()
    }
}
