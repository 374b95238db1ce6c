/*
 * Rewrites the status message of each failed HTTP response to the error text found in its JSON
 * body, leaving successful responses untouched.
 */
package com.calteria.auth.api

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

// Replaces the message of failed responses with the error text sent by the server
class ErrorInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        // peekBody copies at most 2048 bytes without consuming the body, so the converter still
        // reads it in full; a longer body is cut off, fails to parse and falls back to the status
        // message.
        val body = response.peekBody(2048L).string()

        val errorMsg = if (!response.isSuccessful) {
            extractErrorMessage(body) ?: response.message
        } else {
            response.message
        }

        return if (response.isSuccessful) {
            response
        } else response.newBuilder().message(errorMsg).build()
    }

    private fun extractErrorMessage(errorBody: String?): String? {
        if (errorBody != null) {
            try {
                val json = JSONObject(errorBody)
                // Keys are tried in this order: message, then error_description, then errors,
                // whose array elements are joined with commas.
                when {
                    json.has("message") -> {
                        return json.getString("message")
                    }
                    json.has("error_description") -> {
                        return json.getString("error_description")
                    }
                    json.has("errors") -> {
                        return JSONArray(json.getString("errors")).join(",")
                    }
                }
            } catch (e: Exception) {
            }
        }
        return null
    }
}
