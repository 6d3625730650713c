/*
 * Drives the sign-in flow of the home activity under Robolectric, with BackendRule answering the
 * requests and AppSessionManager read back to see what was stored. Each test builds a fresh
 * activity, then types and clicks through the small helpers, which idle the main looper after
 * every click so posted fragment changes and dialogs have already run. Answers that depend on the
 * backend are waited for with awaitMain, while field checks are asserted straight after the click.
 * Which fragment fills the container is how every test tells which screen is showing.
 */
package org.zenvenix.creator.feature.login

import GarroNia.OPEN_BRACE.ApiRepository
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.zenvenix.creator.BackendRule
import org.zenvenix.creator.R
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.categorylist.CategoryListFragment
import org.zenvenix.creator.feature.dualAuth.view.DualAuthOtpFragment
import org.zenvenix.creator.feature.forgotPassword.view.ForgotPasswordFragment
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.util.AppSessionManager

/** The sign-in screens as the home activity opens them, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val rule = BackendRule()
    /**
     * A getter rather than a stored value, so it reads the rule's backend each time it is used.
     */
    private val backend get() = rule.backend

    /**
     * setup() takes the activity through create, start and resume, so its first fragment is
     * already attached when a test reads the container.
     */
    private fun open(): AppCompatActivity = Robolectric.buildActivity(IPSDKHomeDialogActivity::class.java).setup().get()

    /**
     * Null until a fragment is added; tests cast the result to tell the login, category, dual-auth
     * and forgot-password screens apart.
     */
    private fun top(activity: AppCompatActivity): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /**
     * Idling the main looper runs the work the click posted, such as fragment transactions and
     * dialog shows, before the next assertion looks.
     */
    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun logIn(activity: Activity, email: String, password: String, remember: Boolean = false) {
        type(activity, R.id.edt_LoginScreen_emailField, email)
        type(activity, R.id.edt_LoginScreen_passwordField, password)
        if (remember) click(activity, R.id.rememberMeCheckBox)
        click(activity, R.id.btLogin)
    }

    /**
     * Null when no AlertDialog has been shown; each new dialog becomes the latest, which lets one
     * test assert again after every failed attempt.
     */
    private fun alertMessage() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    /**
     * Builds a new AppSessionManager on every read instead of keeping one from before the login.
     */
    private val session get() = AppSessionManager(RuntimeEnvironment.getApplication())

    @Test
    fun aLoginStoresTheUserAndOpensTheCategoriesOfThisApp() {
        val activity = open()
        logIn(activity, "creator@zenvenix.test", "creator-pass1", remember = true)
        // The block gives null until the category list has replaced the login fragment.
        awaitMain { top(activity) as? CategoryListFragment }
        val user = session.user
        assertTrue(session.isLoggedIn)
        assertEquals("creator@zenvenix.test", user.userEmail)
        assertEquals("creator", user.original_role)
        // The stored user's access token must also be the one installed on the shared REST
        // service.
        assertEquals(user.accesstoken, ApiRepository.restService.accessToken)
        // Only present because remember = true ticked the remember-me box before submitting.
        assertEquals("creator-pass1", session.savedPassword)
        // the application whose mobileAppId is this package is chosen without asking
        assertEquals("11", session.applicationId)
        assertEquals("Creator App", session.applicationName)
        // The categories are the root, as for a session stored at start: Back asks before closing.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.close_app_message), alertMessage())
    }

    @Test
    fun aFreshInstallShowsAPlaceholderLogoWithoutASpinner() {
        val activity = open()
        // With nothing stored yet the logo spinner stays hidden while a placeholder drawable is
        // still set.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.logo_progressbar).visibility)
        assertNotNull(activity.findViewById<ImageView>(R.id.ivMyGuideLogo).drawable)
    }

    @Test
    fun theFieldsAreCheckedBeforeAsking() {
        val activity = open()
        // Three rejected inputs in turn: an empty email, an email with nothing after the @, and a
        // five-character password; none of them logs the user in.
        logIn(activity, "", "creator-pass1")
        assertEquals(activity.getString(R.string.ipsdk_invalid_email), alertMessage())
        logIn(activity, "creator@", "creator-pass1")
        assertEquals(activity.getString(R.string.ipsdk_invalid_email), alertMessage())
        logIn(activity, "creator@zenvenix.test", "short")
        assertEquals(activity.getString(R.string.ipsdk_require_password), alertMessage())
        assertFalse(session.isLoggedIn)
    }

    @Test
    fun aWrongPasswordShowsTheServersMessage() {
        val activity = open()
        logIn(activity, "creator@zenvenix.test", "wrong-password", remember = true)
        // The message comes from the backend, so it is awaited; remember-me was ticked but is not
        // kept after the failed login.
        assertEquals("Invalid email or password", awaitMain { alertMessage() })
        assertTrue(top(activity) is LoginFragment)
        assertFalse(session.isRememberMeEnabled)
    }

    @Test
    fun dualAuthenticationAsksForTheMailedCode() {
        val activity = open()
        logIn(activity, "dual@zenvenix.test", "dual-pass12")
        awaitMain { top(activity) as? DualAuthOtpFragment }
        // Resending confirms by a toast naming the address the code was mailed to.
        click(activity, R.id.tv_dualAuth_resend)
        assertEquals(activity.getString(R.string.ipsdk_otp_sent, "dual@zenvenix.test"), awaitMain { ShadowToast.getTextOfLatestToast() })
        // The backend reports the code it issued; the !! fails the test if none was issued.
        val code = backend.issuedOtp("dual@zenvenix.test")!!
        type(activity, R.id.edt_dualAuth_otpField, code)
        click(activity, R.id.bt_dualAuth_verify)
        awaitMain { top(activity) as? CategoryListFragment }
        assertEquals("dual@zenvenix.test", session.user.userEmail)
        assertEquals(session.user.accesstoken, ApiRepository.restService.accessToken)
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.close_app_message), alertMessage())
    }

    @Test
    fun anAnswerAfterLeavingTheLoginScreenIsDropped() {
        val activity = open()
        // The fragment is captured before leaving it, so the answer below can be delivered to a
        // login screen that is no longer shown.
        val login = top(activity) as LoginFragment
        click(activity, R.id.tvForgotPassword)
        // A successful sign-in handed to that screen after it was left must not replace the
        // forgot-password screen.
        login.onAuthenticated(0, rule.signIn(), null)
        assertTrue(top(activity) is ForgotPasswordFragment)
    }

    @Test
    fun forgotPasswordRequestsAResetLink() {
        val activity = open()
        click(activity, R.id.tvForgotPassword)
        awaitMain { top(activity) as? ForgotPasswordFragment }
        type(activity, R.id.edt_forgotPassword_emailField, "creator@zenvenix.test")
        click(activity, R.id.bt_forgotPassword_submit)
        assertEquals("A reset link was sent to creator@zenvenix.test", awaitMain { alertMessage() })
    }

    @Test
    fun withoutAnApplicationForThisAppTheUserPicksOne() {
        // Giving every application another mobileAppId leaves none matching this package, so the
        // user must choose one.
        backend.table("applications").forEach { it.asJsonObject.addProperty("mobileAppId", "org.example.other") }
        val activity = open()
        logIn(activity, "creator@zenvenix.test", "creator-pass1")
        val list = awaitMain { activity.findViewById<RecyclerView>(R.id.rv_applicationList)?.takeIf { it.adapter?.itemCount == 2 } }
        // A RecyclerView creates view holders only during layout; without measure and layout the
        // lookup below returns null.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // Position 1 is the second application, which is why id 12 and its name are expected
        // afterwards.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        click(activity, R.id.btn_applicationPage_continue)
        awaitMain { top(activity) as? CategoryListFragment }
        assertEquals("12", session.applicationId)
        assertEquals("Field Service", session.applicationName)
    }

    @Test
    fun anEmptyApplicationListOffersTheWayBackToLogin() {
        // Marking every application as web leaves none to list, so the empty view appears instead.
        backend.table("applications").forEach { it.asJsonObject.addProperty("type", "web") }
        val activity = open()
        logIn(activity, "creator@zenvenix.test", "creator-pass1")
        awaitMain { activity.findViewById<View>(R.id.ipsdk_app_emtyview)?.takeIf { it.visibility == View.VISIBLE } }
        click(activity, R.id.ipsdk_empty_screen_backtologin)
        // Going back to login ends the session, finishes this activity and starts a new home
        // activity.
        assertFalse(session.isLoggedIn)
        assertTrue(activity.isFinishing)
        assertEquals(IPSDKHomeDialogActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun anExpiredSessionReturnsToLogin() {
        val first = open()
        logIn(first, "creator@zenvenix.test", "creator-pass1")
        // Loaded categories prove the first token worked before it is expired.
        awaitMain { first.findViewById<RecyclerView>(R.id.category_list_recycler_view)?.adapter?.itemCount?.takeIf { it > 0 } }
        // the access token runs out and the stored refresh token is no longer valid
        backend.expireAccessTokens()
        // Writing the user back stores the revoked refresh token.
        session.user = session.user.apply { setRefreshtoken("rt-revoked") }
        // The new activity starts from the stored session, cannot refresh it, and returns to login
        // with a toast.
        val activity = open()
        awaitMain { top(activity) as? LoginFragment }
        assertEquals(activity.getString(R.string.ipsdk_session_expire), ShadowToast.getTextOfLatestToast())
        assertNull(session.user)
    }
}
