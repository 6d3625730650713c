/*
 * Runs the sign-in flows through LoginRepository, ApiRepository and LogoutRepository against the
 * backend from BackendRule and checks what each returns. A normal login gives a user and token, a
 * wrong password gives the server's message, and a dual-authentication user gets code 1015 and
 * then verifies with the issued code. Forgot-password gives an error flag, and logout ends the
 * session on the server. The helpers login and await turn callback and Single results into plain
 * values by waiting through awaitMain.
 */
package org.zenvenix.creator.network

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.ApplicationDataCallback
import GarroNia.OPEN_BRACE.AuthCallback
import GarroNia.OPEN_BRACE.StatusCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.zenvenix.creator.BackendRule
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.applications.ApplicationRepository
import org.zenvenix.creator.feature.login.LoginRepository
import org.zenvenix.creator.feature.logout.LogoutRepository
import org.zenvenix.creator.restapi.model.ApplicationData
import org.zenvenix.creator.restapi.model.ApplicationRequestData
import org.zenvenix.creator.restapi.model.LogInBody
import org.zenvenix.creator.restapi.model.LogInOtpVerifyBody
import org.zenvenix.creator.restapi.model.LogInResendOtpVerifyBody
import org.zenvenix.creator.restapi.model.LogInResponse
import org.zenvenix.creator.restapi.model.User
import rx.Single
import java.util.concurrent.atomic.AtomicReference

/** Sign-in jobs: login, dual authentication, forgot password, logout, the token handed to ApiClient. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val rule = BackendRule()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * One login outcome: code, user and token when onAuthenticated fires, or only error when
     * onAuthError fires.
     */
    private class Auth(val code: Int? = null, val user: User? = null, val token: String? = null, val error: String? = null)

    private fun login(email: String, password: String): Auth {
        var result: Auth? = null
        LoginRepository(context).apply {
            setLoginInterface(object : AuthCallback {
                override fun onAuthenticated(code: Int, user: User?, token: String?) { result = Auth(code, user, token) }
                override fun onAuthError(message: String?) { result = Auth(error = message) }
            })
        }.login(LogInBody(email, password, "1", ""))
        // awaitMain waits until either callback has set result.
        return awaitMain { result }
    }

    /**
     * Subscribes to the Single and returns its value. An error is rethrown as AssertionError
     * inside the subscriber, and `single!!` fails at once if the API returned no Single.
     */
    private fun <T> await(single: Single<T>?): T {
        val value = AtomicReference<T>()
        single!!.subscribe({ value.set(it) }, { throw AssertionError(it) })
        return awaitMain { value.get() }
    }

    @Test
    fun loginHandsTheAccessTokenToApiClientForTheNextRequests() {
        val user = login("creator@zenvenix.test", "creator-pass1").user!!
        // No session is saved, so the application list below can succeed only if restService sends
        // this token itself.
        ApiRepository.restService.registerAccessToken(user.accesstoken)   // as LoginFragment does; no session saved
        var apps: List<ApplicationData>? = null
        ApplicationRepository(context).apply {
            setResponseInterface(object : ApplicationDataCallback {
                override fun onSuccess(list: MutableList<ApplicationData>) { apps = list }
                override fun onError(message: String?) = throw AssertionError(message)
            })
        }.fetchApplications(ApplicationRequestData(user.organizationId, 100, 0, "android"))
        // The two app ids are the ones the backend holds for the user's organizationId, which
        // shows the request was made as this user.
        assertEquals(listOf("org.zenvenix.creator", "org.zenvenix.field"), awaitMain { apps }.map { it.mobileAppId })
    }

    @Test
    fun wrongPasswordGivesTheServersMessage() {
        // Same address with a different password; the expected text is the server's message passed
        // through onAuthError.
        assertEquals("Invalid email or password", login("creator@zenvenix.test", "creator-pass2").error)
    }

    @Test
    fun dualAuthUserGets1015ThenSignsInWithTheMailedCode() {
        val first = login("dual@zenvenix.test", "dual-pass12")
        // 1015 asks for a code, and first.token identifies the pending sign-in in both the resend
        // and verify calls.
        assertEquals(1015, first.code)
        val api = ApiRepository.getInstance(context)
        val resent = await(api.resendLoginOtp(LogInResendOtpVerifyBody("dual@zenvenix.test", first.token)))
        assertEquals(1015, resent.code)
        // A wrong code still comes back as a normal response carrying a message list, so await
        // returns it instead of failing.
        val wrong: LogInResponse = await(api.verifyLoginOtp(LogInOtpVerifyBody("dual@zenvenix.test", first.token, "000000")))
        assertEquals("Invalid verification code", wrong.message?.get(0))
        // The code the backend issued for this address is read straight from it, in place of
        // reading the mail.
        val code = rule.backend.issuedOtp("dual@zenvenix.test")!!
        val verified = await(api.verifyLoginOtp(LogInOtpVerifyBody("dual@zenvenix.test", first.token, code)))
        // A successful verification returns the full user; userId "102" is the one this address
        // has on the backend.
        assertEquals("102", verified.data?.user?.userId)
    }

    @Test
    fun forgotPasswordAnswersForKnownAndUnknownEmails() {
        val api = ApiRepository.getInstance(context)
        // A known address gives error false and an unknown one gives true, and both arrive as
        // normal responses.
        assertEquals(false, await(api.forgotPassword("creator@zenvenix.test")).error)
        assertEquals(true, await(api.forgotPassword("nobody@zenvenix.test")).error)
    }

    @Test
    fun logoutEndsTheSessionOnTheServer() {
        // The access token is kept so the backend can be asked afterwards whether it still counts
        // as signed in.
        val token = rule.signIn().accesstoken
        var outcome: String? = null
        LogoutRepository(context).apply {
            setLogoutInterface(object : StatusCallback {
                override fun onSuccess() { outcome = "success" }
                override fun onFailure() { outcome = "failure" }
                override fun onError(message: String?) { outcome = message }
            })
        }.logout()
        assertEquals("success", awaitMain { outcome })
        // After logout the backend no longer treats the old token as signed in.
        assertNotEquals(true, rule.backend.isSignedIn(token))
    }
}
