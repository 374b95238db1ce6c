/*
 * Creates PKCE values: a random code verifier, cached in this object until a new one is requested,
 * and its challenge, the unpadded URL-safe Base64 of the verifier's SHA-256 digest.
 */
package com.calteria.auth.util

import android.util.Base64
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

object Pkce {
    private var codeVerifier: String? = null

    // The code verifier is a secret, so it is drawn from a cryptographically secure source
    private val secureRandom = SecureRandom().asKotlinRandom()

    private val charPool = ('a'..'z') + ('A'..'Z') + ('0'..'9') + listOf(
        '-',
        '.',
        '_',
        '~'
    )

    private fun generateCodeVerifier(): String {
        // The length is 43 to 128 inclusive, and each character is drawn from the 66 unreserved
        // characters in charPool.
        return (1..(43..128).random(secureRandom))
            .map { charPool[secureRandom.nextInt(0, charPool.size)] }
            .joinToString("")
    }

    fun generateCodeChallenge(codeVerifier: String): String {
        // A 32-byte digest encodes to 43 characters, with no padding or line breaks.
        return Base64.encodeToString(
            codeVerifier.sha256(),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        )
    }

    fun getCodeVerifier(generateNew: Boolean = false): String {
        if (codeVerifier == null || generateNew) {
            codeVerifier = generateCodeVerifier()
        }

        return codeVerifier!!
    }
}
