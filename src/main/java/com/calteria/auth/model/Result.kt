package com.calteria.auth.model

/**
 * State of a background step that AuthCallbackViewModel reports to AuthCallbackActivity.
 */
abstract class Result<out T> {
    class Loading<out T> : Result<T>()

    class Success<out T>(val data: T? = null) : Result<T>()

    class Error<out T>(val error: Throwable? = null) : Result<T>()
}
