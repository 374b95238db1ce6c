/*
 * Callback pair for delivering an asynchronous result or its failure.
 */
package com.calteria.auth

interface OnResult<T> {
    fun onSuccess(data: T)
    fun onFailure(t: Throwable?)
}
