package com.calteria.auth

import android.app.Application
import com.calteria.stub.BackendStandIn
import com.calteria.stub.Browser
import com.calteria.auth.util.InjectorUtil
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** Starts the backend stand-in at the base URL setting, with an initialized SDK and no session. */
abstract class StandInTest {
    protected val ctx: Application = RuntimeEnvironment.getApplication()
    protected lateinit var backend: BackendStandIn

    @Before
    fun startBackend() {
        backend = BackendStandIn(
            ctx.getString(R.string.com_calteria_sdk_base_url),
            ctx.getString(R.string.com_calteria_sdk_access_key),
            ctx.getString(R.string.com_calteria_sdk_whitelabel_id)
        ).start()
        CalteriaAuth.init(ctx, ctx.getString(R.string.com_calteria_sdk_client_id))
        InjectorUtil.provideAuthRepository(ctx).clearLocalData()
    }

    @After
    fun stopBackend() = backend.stop()

    class Recorder<T> : OnResult<T> {
        // done is volatile so the polling test thread sees it set from another thread. data and
        // error are written before done, so they are visible once done reads true.
        @Volatile var done = false
        var data: T? = null
        var error: Throwable? = null
        override fun onSuccess(data: T) { this.data = data; done = true }
        override fun onFailure(t: Throwable?) { error = t; done = true }
    }

    /** Calls an SDK job and waits for its answer. */
    protected fun <T> call(job: (OnResult<T>) -> Unit): Recorder<T> =
        Recorder<T>().also { job(it); Browser.waitUntil { it.done } }

    protected fun register(name: String): Recorder<Void?> =
        call { CalteriaAuth.registerUser(ctx, "secret", name, "pw-$name", "$name@example.com", true, it) }

    protected fun signIn(name: String): Recorder<Void?> {
        register(name)
        return call { CalteriaAuth.loginByPassword(ctx, name, "pw-$name", it) }
    }
}
