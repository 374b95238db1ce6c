/*
 * Reads SDK settings from string resources and manifest metadata, and assembles the redirect,
 * web-logout and authorization URLs sent to the auth server.
 */
package com.calteria.auth.util

import android.content.Context
import android.content.pm.PackageManager
import com.calteria.auth.R
import java.util.Locale

object AuthUtil {
    fun getClientId(ctx: Context) = ctx.getString(R.string.com_calteria_sdk_client_id)

    fun getAccessKey(ctx: Context) = ctx.getString(R.string.com_calteria_sdk_access_key)

    fun getWhitelabelIdFromRes(ctx: Context) = ctx.getString(R.string.com_calteria_sdk_whitelabel_id)

    @Suppress("DEPRECATION")
    fun getWhitelabelIdFromMeta(ctx: Context): String? {
        val packageManager = ctx.packageManager
        val packageName = ctx.packageName

        val applicationInfo =
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)

        // Returns null when the manifest has no metadata bundle or no such key.
        return applicationInfo.metaData?.getString("calteria_auth_whitelabel_id")
    }

    fun buildRedirectUri(ctx: Context): String {
        val redirectUri = ctx.getString(R.string.com_calteria_sdk_redirect_host)
        return "${ctx.packageName}://$redirectUri"
    }

    fun buildWebLogoutUrl(baseUrl: String, token: String, redirectUri: String) =
        WEB_LOGOUT_URL_FORMAT.format(
            baseUrl,
            token,
            redirectUri,
        )

    private const val WEB_LOGOUT_URL_FORMAT = "%s/logout?token=%s&redirect_uri=%s"

    fun buildAuthUrl(
        authorizeUrl: String,
        codeChallenge: String,
        redirectUri: String,
        clientId: String,
        locale: Locale,
        forceRegistration: String,
    ): String {
        val ampersand = if (authorizeUrl.contains("?")) "&" else "?"
        return AUTH_URL_FORMAT.format(
            authorizeUrl,
            ampersand,
            codeChallenge,
            redirectUri,
            clientId,
            locale,
            forceRegistration,
        )
    }

    /**
     * Values are inserted as given, and the locale goes through Locale.toString, so Locale("fr")
     * gives fr. The fixed tail asks for the code flow with an S256 challenge.
     */
    private const val AUTH_URL_FORMAT = "%s%scode_challenge=%s&redirect_uri=%s&client_id=%s&locale=%s&force_registration=%s&code_challenge_method=S256&response_type=code&disclaimer=none"
}
