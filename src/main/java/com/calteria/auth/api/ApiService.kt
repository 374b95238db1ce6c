/*
 * Declares the auth SDK's HTTP endpoints as suspend Retrofit calls and builds one shared client
 * for them. getInstance builds it once, with the base URL from a string resource, two OkHttp
 * interceptors and a lenient JSON converter, and returns the cached copy afterwards. Endpoints
 * with a fixed path resolve against that base URL; those with a @Url argument take their address
 * from the caller.
 */
package com.calteria.auth.api

import android.content.Context
import com.calteria.auth.R
import com.calteria.auth.model.BaseStatusResp
import com.calteria.auth.model.DataPointModel
import com.calteria.auth.model.JwtTokenResp
import com.calteria.auth.model.QuestData
import com.calteria.auth.model.RegisterUserResp
import com.calteria.auth.model.Token
import com.calteria.auth.model.UserResp
import com.calteria.auth.model.WhiteLabelsResp
import com.calteria.auth.util.Constants
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

interface ApiService {
    companion object {
        /**
         * Volatile so a value written inside the synchronized block is seen by threads reading it
         * on the unlocked fast path.
         */
        @Volatile
        private var instance: ApiService? = null

        @JvmStatic
        @ExperimentalSerializationApi
        fun getInstance(ctx: Context): ApiService {
            // Double-checked locking: the unlocked read serves every call after the first, and the
            // second check inside the lock stops two threads that both saw null from building two
            // clients. The context is only read while building, so later calls ignore the one they
            // pass.
            return instance ?: synchronized(this) {
                instance ?: run {
                    val client = OkHttpClient.Builder().run {
                        // Application interceptors run in the order added, so ErrorInterceptor
                        // wraps the header step and sees the final response of each call.
                        addInterceptor(ErrorInterceptor())
                        // Tags every request with the SDK version
                        addInterceptor {
                            val request = it.request().newBuilder()
                                .addHeader("X-SDK-VERSION", Constants.X_SDK_VERSION)
                                .build()
                            it.proceed(request)
                        }
                        build()
                    }

                    // ignoreUnknownKeys lets replies carry fields the model classes do not declare
                    // without failing decoding.
                    val retrofitBuilder = Retrofit.Builder()
                        .baseUrl(ctx.getString(R.string.com_calteria_sdk_base_url))
                        .addConverterFactory(
                            Json { ignoreUnknownKeys = true }
                                .asConverterFactory("application/json".toMediaType())
                        )
                    retrofitBuilder.client(client)

                    // The instance is stored only once it is fully built, so the fast path never
                    // sees a half-made client.
                    retrofitBuilder.build()
                        .create(ApiService::class.java).also { instance = it }
                }
            }
        }
    }
    /**
     * A null access key is left out of the form body rather than sent as text.
     */
    @FormUrlEncoded
    @POST("api/v1/authenticate")
    suspend fun getJwtToken(@Field("access_key") accessKey: String?): JwtTokenResp

    @FormUrlEncoded
    @POST("api/v1/register")
    suspend fun registerUser(
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("username") username: String?,
        @Field("password") password: String?,
        @Field("passwordConfirmation") passwordConfirmation: String?,
        @Field("email") email: String?,
        @Field("checkTermsOfUse") checkTermsOfUse: Boolean = false
    ): RegisterUserResp

    /**
     * Authorization values here and below are sent verbatim, so any scheme prefix must already be
     * part of the string.
     */
    @GET("api/v1/whitelabels")
    suspend fun getWhitelabels(@Header("Authorization") jwtToken: String): WhiteLabelsResp

    @FormUrlEncoded
    @POST
    suspend fun getTokenByPassword(
        @Url tokenUrl: String,
        @Field("client_id") clientId: String,
        @Field("grant_type") grantType: String = "password",
        @Field("login") login: String?,
        @Field("password") password: String?
    ): Token

    @FormUrlEncoded
    @POST
    suspend fun getToken(
        @Url tokenUrl: String,
        @Field("client_id") clientId: String?,
        @Field("code") code: String?,
        @Field("grant_type") grantType: String = "authorization_code",
        @Field("redirect_uri") redirectUri: String?,
        @Field("code_verifier") codeVerifier: String?
    ): Token

    @FormUrlEncoded
    @POST
    suspend fun refreshToken(
        @Url tokenUrl: String,
        @Field("client_id") clientId: String?,
        @Field("grant_type") grantType: String = "refresh_token",
        @Field("refresh_token") refreshToken: String?
    ): Token

    @DELETE
    suspend fun logout(@Url logoutUrl: String): String

    @GET
    suspend fun getUser(
        @Url profileUrl: String,
        @Header("Authorization") accessToken: String
    ): UserResp

    @PUT
    suspend fun addDataPoints(
        @Url dataPointsUrl: String,
        @Header("Authorization") accessToken: String,
        @Body dataPoints: DataPointModel
    ): BaseStatusResp

    @FormUrlEncoded
    @POST
    suspend fun proceedPayment(
        @Url paymentUrl: String,
        @Header("Authorization") accessToken: String,
        @Field("paymentId") paymentId: String?,
        @Field("amount") amount: Int?
    ): BaseStatusResp

    @GET
    suspend fun getCurrentQuestData(
        @Url url: String,
        @Header("Authorization") accessToken: String
    ): QuestData
}
