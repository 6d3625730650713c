/*
 * A JUnit rule that gives each test its own backend. before() starts the backend, points the host
 * property at its URL and nulls the app's singletons by reflection. after() waits for traffic to
 * stop and then shuts the backend down. signIn() and awaitMain() both pump Robolectric's main
 * looper by hand, because network answers are delivered there.
 */
package org.zenvenix.creator

import GarroNia.OPEN_BRACE.ApiClient
import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.IpSdkServices
import GarroNia.OPEN_BRACE.AuthCallback
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.zenvenix.creator.feature.login.LoginRepository
import org.zenvenix.creator.restapi.model.LogInBody
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager
import stubs.backend.StandInBackend

/**
 * Starts a fresh stand-in backend for each test, points the app's host setting at it and drops the
 * app's network singletons, so each test's application builds its own ApiClient and ApiRepository
 * (as a new process would) with that test's session store.
 */
class BackendRule : ExternalResource() {
    lateinit var backend: StandInBackend

    override fun before() {
        backend = StandInBackend().start()
        System.setProperty(IpSdkServices.HOST_PROPERTY, backend.url)
        // The local broadcast manager too: earlier tests' screens stay registered with it otherwise.
        for ((type, field) in listOf(ApiClient::class.java to "instance", ApiRepository::class.java to "instance",
                LocalBroadcastManager::class.java to "mInstance")) {
            // Each field is static, so the receiver passed to set is null; isAccessible is needed
            // because the fields are private.
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Logs the seeded creator in as LoginFragment does: the user is saved and its access token handed to ApiClient. */
    fun signIn(): User {
        val context = RuntimeEnvironment.getApplication()
        var user: User? = null
        // login answers asynchronously: the callback fills user, and awaitMain pumps the looper
        // until it is set. An auth error throws instead of leaving user null until the 30 s
        // timeout.
        LoginRepository(context).apply {
            setLoginInterface(object : AuthCallback {
                override fun onAuthenticated(code: Int, user1: User?, token: String?) { user = user1 }
                override fun onAuthError(message: String?) = throw AssertionError(message)
            })
        }.login(LogInBody("creator@zenvenix.test", "creator-pass1", "1", ""))
        awaitMain { user }
        AppSessionManager(context).saveUser(user)
        // user is a captured var, so it cannot be smart-cast and needs !!.
        ApiRepository.restService.registerAccessToken(user!!.accesstoken)
        return user!!
    }

    /**
     * Waits first for 300 ms with no backend request, then stops the backend. If the last request
     * was 1000 ms ago, the wait ends on the first try. If traffic never settles, awaitMain throws
     * after 30 s.
     */
    override fun after() {
        // Lets the screens' requests still on their way end in this test: answered after the stop,
        // they would fail into the next test's dialogs.
        awaitMain { true.takeIf { System.currentTimeMillis() - backend.lastActivityAt > 300 } }
        System.clearProperty(IpSdkServices.HOST_PROPERTY)
        backend.stop()
    }
}

/** Runs the main looper until [value] gives a result (answers arrive on the main thread). */
fun <T> awaitMain(timeoutMs: Long = 30000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    // A null result means not yet, so callers turn a false check into null with takeIf. The 5 ms
    // sleep leaves time for background threads to post their answers.
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(5)
    }
    throw AssertionError("no answer within $timeoutMs ms")
}
