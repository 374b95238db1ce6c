/*
 * Every @JvmStatic entry point here first resolves UnityPlayer.currentActivity and does nothing at
 * all when it is null, so no reply reaches Unity in that case. Most entry points forward to
 * CalteriaAuth with an OnResult callback, and each outcome becomes a UnitySendMessage to one fixed
 * receiver, with a separate method name for success and for failure. Login, signup and logout go
 * through CalteriaAuthBridgeActivity instead, and the send helpers at the end let other code
 * report auth success, failure and logout over the same channel. The getters answer synchronously
 * with JSON from kotlinx.serialization, while addDataPoints decodes JSON sent in from Unity.
 */
package com.calteria.auth.unitywrapper

import android.app.Activity
import androidx.annotation.Keep
import com.calteria.auth.CalteriaAuth
import com.calteria.auth.OnResult
import com.calteria.auth.model.DataPoint
import com.calteria.auth.model.QuestData
import com.calteria.auth.model.Token
import com.calteria.auth.model.User
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.unitywrapper.ui.CalteriaAuthBridgeActivity
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Entry points called from Unity; results are sent back via UnitySendMessage.
 * */
@Keep
object CalteriaAuthBridge {
    /**
     * UnitySendMessage finds its target by string, so these values must match the receiving
     * GameObject's name and its method names on the Unity side exactly, or the message is not
     * delivered.
     */
    private const val UNITY_CALLBACK_OBJECT = "CalteriaAuthBridge"
    private const val UNITY_METHOD_ON_SUCCESS = "OnAuthSuccess"
    private const val UNITY_METHOD_ON_FAILURE = "OnAuthError"
    private const val UNITY_METHOD_ON_LOGOUT = "OnLogout"
    private const val UNITY_METHOD_ON_RELOAD_USER_SUCCESS = "OnReloadUserSuccess"
    private const val UNITY_METHOD_ON_RELOAD_USER_FAILURE = "OnReloadUserFailure"
    private const val UNITY_METHOD_ON_REFRESH_TOKEN_SUCCESS = "OnRefreshTokenSuccess"
    private const val UNITY_METHOD_ON_REFRESH_TOKEN_FAILURE = "OnRefreshTokenFailure"
    private const val UNITY_METHOD_ON_LOAD_WHITELABEL_SUCCESS = "OnLoadWhitelabelSuccess"
    private const val UNITY_METHOD_ON_LOAD_WHITELABEL_FAILURE = "OnLoadWhitelabelFailure"
    private const val UNITY_METHOD_ON_REGISTER_USER_SUCCESS = "OnRegisterUserSuccess"
    private const val UNITY_METHOD_ON_REGISTER_USER_FAILURE = "OnRegisterUserFailure"
    private const val UNITY_METHOD_ON_LOAD_QUEST_SUCCESS = "OnLoadCurrentQuestSuccess"
    private const val UNITY_METHOD_ON_LOAD_QUEST_FAILURE = "OnLoadCurrentQuestFailure"
    private const val UNITY_METHOD_ON_PROCEED_PAYMENT_SUCCESS = "OnProceedPaymentSuccess"
    private const val UNITY_METHOD_ON_PROCEED_PAYMENT_FAILURE = "OnProceedPaymentFailure"
    private const val UNITY_METHOD_ON_ADD_DATA_POINTS_SUCCESS = "OnAddDataPointsSuccess"
    private const val UNITY_METHOD_ON_ADD_DATA_POINTS_FAILURE = "OnAddDataPointsFailure"
    private const val DEFAULT_LANG = "en"
    private const val TAG = "CalteriaAuthBridge"

    @JvmStatic
    @JvmOverloads
    fun init(clientId: String, whitelabelId: String? = null) {
        // With no current activity, init is skipped silently and Unity gets no message saying so.
        UnityPlayer.currentActivity?.let { CalteriaAuth.init(it, clientId, whitelabelId) }
    }

    @JvmStatic
    fun login(locale: String = DEFAULT_LANG) {
        UnityPlayer.currentActivity?.let {
            // Login and signup hand off to CalteriaAuthBridgeActivity and return at once. Nothing
            // is sent to Unity from here.
            CalteriaAuthBridgeActivity.login(it, locale)
        }
    }

    /**
     * Null username or password values are passed straight to the SDK, with no checks here.
     */
    @JvmStatic
    fun loginByPassword(username: String?, password: String?) {
        UnityPlayer.currentActivity?.let {
            CalteriaAuth.loginByPassword(it, username, password, object : OnResult<Void?> {
                override fun onSuccess(data: Void?) {
                    // A successful login reports OnAuthSuccess with an empty payload. The auth
                    // data itself is read afterwards through the getters.
                    sendAuthSuccess()
                }

                override fun onFailure(t: Throwable?) {
                    // On failure, the throwable's message is sent to OnAuthError, and "unknown
                    // error" is used when the throwable or its message is null.
                    sendAuthFailure(t?.message ?: "unknown error")
                }
            })
        }
    }

    @JvmStatic
    @JvmOverloads
    fun logout(webLogout: Boolean = false) {
        UnityPlayer.currentActivity?.let { CalteriaAuthBridgeActivity.logout(it, webLogout) }
    }

    @JvmStatic
    fun signup(locale: String = DEFAULT_LANG) {
        UnityPlayer.currentActivity?.let { CalteriaAuthBridgeActivity.signup(it, locale) }
    }

    @JvmStatic
    fun getToken(): String? {
        // The return inside let is a non-local return from getToken, which works because let is
        // inline. If either the activity or the token is null, control falls through to return
        // null.
        UnityPlayer.currentActivity?.let { activity: Activity ->
            CalteriaAuth.getToken(activity)?.let {
                // A new Json instance is built on each call. ignoreUnknownKeys only affects
                // decoding, so it does not change the encoded token string.
                return Json { ignoreUnknownKeys = true }.encodeToString(it)
            }
        }

        return null
    }

    @JvmStatic
    fun getUser(): String? {
        // This follows the same pattern as getToken. Null means there is either no activity or no
        // user from the SDK, and Unity cannot tell which.
        UnityPlayer.currentActivity?.let { activity: Activity ->
            CalteriaAuth.getUser(activity)?.let {
                return Json { ignoreUnknownKeys = true }.encodeToString(it)
            }
        }

        return null
    }

    @JvmStatic
    fun getWhitelabel(): String? {
        // The whitelabel is also serialized to JSON, and null has the same two causes as in
        // getUser.
        UnityPlayer.currentActivity?.let { activity: Activity ->
            CalteriaAuth.getWhitelabel(activity)?.let {
                return Json { ignoreUnknownKeys = true }.encodeToString(it)
            }
        }

        return null
    }

    @JvmStatic
    fun reloadUser() {
        UnityPlayer.currentActivity?.let {
            CalteriaAuth.reloadUser(it, object : OnResult<Void?> {
                override fun onSuccess(data: Void?) {
                    // The success message carries an empty string, not user data.
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT, UNITY_METHOD_ON_RELOAD_USER_SUCCESS, ""
                    )
                }

                override fun onFailure(t: Throwable?) {
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT,
                        UNITY_METHOD_ON_RELOAD_USER_FAILURE,
                        t?.message ?: "reloadUser: unknown error"
                    )
                }
            })
        }
    }

    @JvmStatic
    fun refreshToken() {
        UnityPlayer.currentActivity?.let {
            CalteriaAuth.refreshToken(it, object : OnResult<Void?> {
                override fun onSuccess(data: Void?) {
                    // Success sends an empty payload, and the token is read separately through
                    // getToken.
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT, UNITY_METHOD_ON_REFRESH_TOKEN_SUCCESS, ""
                    )
                }

                override fun onFailure(t: Throwable?) {
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT,
                        UNITY_METHOD_ON_REFRESH_TOKEN_FAILURE,
                        t?.message ?: "refreshToken: unknown error"
                    )
                }
            })
        }
    }

    @JvmStatic
    fun loadWhitelabel() {
        UnityPlayer.currentActivity?.let {
            CalteriaAuth.loadWhitelabel(it, object : OnResult<Void?> {
                override fun onSuccess(data: Void?) {
                    // An empty payload is sent on success, and getWhitelabel returns the loaded
                    // data.
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT, UNITY_METHOD_ON_LOAD_WHITELABEL_SUCCESS, ""
                    )
                }

                override fun onFailure(t: Throwable?) {
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT,
                        UNITY_METHOD_ON_LOAD_WHITELABEL_FAILURE,
                        t?.message ?: "loadWhitelabel: unknown error"
                    )
                }
            })
        }
    }

    @JvmStatic
    fun loadCurrentQuest() {
        UnityPlayer.currentActivity?.let {
            CalteriaAuth.loadCurrentQuest(it, object : OnResult<QuestData> {
                override fun onSuccess(data: QuestData) {
                    // Of all the async calls, this is the only success message that carries data:
                    // the QuestData encoded as JSON.
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT,
                        UNITY_METHOD_ON_LOAD_QUEST_SUCCESS,
                        Json { ignoreUnknownKeys = true }.encodeToString(data)
                    )
                }

                override fun onFailure(t: Throwable?) {
                    UnityPlayer.UnitySendMessage(
                        UNITY_CALLBACK_OBJECT,
                        UNITY_METHOD_ON_LOAD_QUEST_FAILURE,
                        t?.message ?: "loadCurrentQuest: unknown error"
                    )
                }
            })
        }
    }

    /**
     * paymentId and amount are forwarded as given. No range or format check is done here, so a
     * zero or negative amount reaches the SDK.
     */
    @JvmStatic
    fun proceedPayment(paymentId: String, amount: Int) {
        UnityPlayer.currentActivity?.let {
            CalteriaAuth.proceedPayment(
                it, paymentId, amount, object : OnResult<Void?> {
                    override fun onSuccess(data: Void?) {
                        UnityPlayer.UnitySendMessage(
                            UNITY_CALLBACK_OBJECT, UNITY_METHOD_ON_PROCEED_PAYMENT_SUCCESS, ""
                        )
                    }

                    override fun onFailure(t: Throwable?) {
                        UnityPlayer.UnitySendMessage(
                            UNITY_CALLBACK_OBJECT,
                            UNITY_METHOD_ON_PROCEED_PAYMENT_FAILURE,
                            t?.message ?: "proceedPayment: unknown error"
                        )
                    }
                })
        }
    }

    @JvmStatic
    fun addDataPoints(dataPointsStr: String) {
        UnityPlayer.currentActivity?.let {
            // The nullable list type lets a literal JSON "null" decode to null, and a string that
            // does not decode to the list gives null too. That takes the elvis branch, which
            // reports "Invalid data" with the raw string and never calls the SDK. An empty array
            // "[]" is still forwarded.
            runCatching { Json { ignoreUnknownKeys = true }
                .decodeFromString<List<DataPoint>?>(dataPointsStr) }.getOrNull()?.let { dataPoints ->
                CalteriaAuth.addDataPoints(it, dataPoints, object : OnResult<Void?> {
                    override fun onSuccess(data: Void?) {
                        UnityPlayer.UnitySendMessage(
                            UNITY_CALLBACK_OBJECT, UNITY_METHOD_ON_ADD_DATA_POINTS_SUCCESS, ""
                        )
                    }

                    // This failure comes from the SDK. The "Invalid data" message below comes from
                    // decoding and never reaches the SDK.
                    override fun onFailure(t: Throwable?) {
                        UnityPlayer.UnitySendMessage(
                            UNITY_CALLBACK_OBJECT,
                            UNITY_METHOD_ON_ADD_DATA_POINTS_FAILURE,
                            t?.message ?: "addDataPoints: unknown error"
                        )
                    }
                })
            } ?: UnityPlayer.UnitySendMessage(
                UNITY_CALLBACK_OBJECT,
                UNITY_METHOD_ON_ADD_DATA_POINTS_FAILURE,
                "Invalid data: $dataPointsStr"
            )
        }
    }

    /**
     * The terms-of-use flag and the credentials go to the SDK unchanged, and the client secret is
     * the only argument normalized here.
     */
    @JvmStatic
    fun registerUser(
        clientSecret: String?,
        username: String?,
        password: String?,
        email: String?,
        checkTermsOfUse: Boolean
    ) {
        UnityPlayer.currentActivity?.let {
            CalteriaAuth.registerUser(
                it,
                clientSecret ?: "",
                username,
                password,
                email,
                checkTermsOfUse,
                object : OnResult<Void?> {
                    override fun onSuccess(data: Void?) {
                        UnityPlayer.UnitySendMessage(
                            UNITY_CALLBACK_OBJECT, UNITY_METHOD_ON_REGISTER_USER_SUCCESS, ""
                        )
                    }

                    override fun onFailure(t: Throwable?) {
                        // Unlike every other failure path here, this one sends an empty string and
                        // drops the throwable, so Unity gets no error text for a failed
                        // registration.
                        UnityPlayer.UnitySendMessage(
                            UNITY_CALLBACK_OBJECT, UNITY_METHOD_ON_REGISTER_USER_FAILURE, ""
                        )
                    }
                })
        }
    }

    fun sendAuthSuccess() {
        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, UNITY_METHOD_ON_SUCCESS, "")
    }

    /**
     * The error string is passed to OnAuthError as it is, with no fallback text added here.
     */
    fun sendAuthFailure(error: String) {
        UnityPlayer.UnitySendMessage(
            UNITY_CALLBACK_OBJECT,
            UNITY_METHOD_ON_FAILURE,
            error
        )
    }

    /**
     * This sends OnLogout with an empty payload. The logout entry point above does not call it
     * itself.
     */
    fun sendLogout() {
        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, UNITY_METHOD_ON_LOGOUT, "")
    }
}
