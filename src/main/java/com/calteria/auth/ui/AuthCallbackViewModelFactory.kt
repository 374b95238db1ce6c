package com.calteria.auth.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.calteria.auth.repository.Repository

/**
 * Builds AuthCallbackViewModel from the repository, access key, code verifier and redirect URI
 * given at construction. Any other requested class throws IllegalArgumentException.
 */
class AuthCallbackViewModelFactory(
    private val repository: Repository,
    private val accessKey: String,
    private val codeVerifier: String,
    private val redirectUri: String
) :
    ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The unchecked cast holds because modelClass is AuthCallbackViewModel or one of its
        // supertypes.
        if (modelClass.isAssignableFrom(AuthCallbackViewModel::class.java)) {
            return AuthCallbackViewModel(
                repository,
                accessKey,
                codeVerifier,
                redirectUri
            ) as T
        }

        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
