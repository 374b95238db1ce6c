/*
 * Hands out the ApiService, Repository and Storage instances, always passing the application
 * context rather than the caller's, so an Activity given here never reaches the factories.
 */
package com.calteria.auth.util

import android.content.Context
import com.calteria.auth.api.ApiService
import com.calteria.auth.repository.Repository
import com.calteria.auth.repository.Storage
import kotlin.jvm.JvmStatic

object InjectorUtil {

    @JvmStatic
    fun provideApiService(context: Context): ApiService {
        return ApiService.getInstance(context.applicationContext)
    }

    @JvmStatic
    fun provideAuthRepository(context: Context): Repository {
        return Repository.getInstance(context.applicationContext)
    }

    @JvmStatic
    fun provideStorage(context: Context): Storage {
        return Storage.getInstance(context.applicationContext)
    }
}
