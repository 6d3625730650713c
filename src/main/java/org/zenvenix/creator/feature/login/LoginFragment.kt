/*
 * Drives the sign-in screen: it validates the email and password fields, records the Remember Me
 * choice, sends a LogInBody through LoginRepository, and reacts when the repository calls back
 * through AuthCallback. initViews must run inside onCreateView before onViewCreated, because both
 * the click handlers and the prefill read appSessionManager and mContext. A successful answer
 * stores the user and session, registers the access token and requests a CDN signature, then swaps
 * in the application list. A status of 1015 routes to the OTP screen instead. Any error clears
 * Remember Me.
 */
package org.zenvenix.creator.feature.login

import GarroNia.OPEN_BRACE.AppUtil
import GarroNia.OPEN_BRACE.AuthCallback
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.CloudRestApi
import GarroNia.OPEN_BRACE.ImageLoader

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import org.zenvenix.creator.R
import org.zenvenix.creator.feature.applications.view.ApplicationListFragment
import org.zenvenix.creator.feature.cdnSignature.CDNSignatureRepository
import org.zenvenix.creator.feature.dualAuth.view.DualAuthOtpFragment
import org.zenvenix.creator.feature.forgotPassword.view.ForgotPasswordFragment
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.restapi.model.LogInBody
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil

class LoginFragment : BaseFragment(), AuthCallback {
    private lateinit var mContext: Context
    private lateinit var loginRepository: LoginRepository
    private lateinit var appSessionManager: AppSessionManager
    //Dynamic Image
    private lateinit var logoImageView: AppCompatImageView
    private lateinit var logoProgressBar: ProgressBar

    private fun initViews(view: View) {
        // The repository, the session manager and the image loader all take the hosting activity
        // as their context, not the fragment.
        mContext = requireActivity()
        loginRepository = LoginRepository(mContext)
        appSessionManager = AppSessionManager(mContext)
        // The repository reports results back to this fragment, so onAuthError and onAuthenticated
        // are only invoked once this registration has run.
        loginRepository.setLoginInterface(this)
        //Dynamic Image
        logoImageView = view.findViewById(R.id.ivMyGuideLogo)
        logoProgressBar = view.findViewById(R.id.logo_progressbar)
        // Load the organization image
        loadOrganizationLogo()
    }

    //Dynamic Image
    private fun loadOrganizationLogo() {
        val user = appSessionManager.user
        val organizationImageUrl = user?.organization?.imageUrl
        // The logo is only requested when a stored user has an organization image URL; otherwise
        // the progress bar keeps its layout visibility.
        if (organizationImageUrl != null) {
            logoProgressBar.visibility = View.VISIBLE
            // The user's CDN signature string is appended directly to the image URL to form the
            // request address.
            val imageUrl = organizationImageUrl + appSessionManager.user!!.cdnSignature
            ImageLoader.load(
                mContext,
                imageUrl,
                logoImageView,
                object : ImageLoader.ImageLoadCallback {
                    override fun onImageLoaded(bitmap: Bitmap) {
                        // The spinner is hidden only on success, because this callback has no
                        // failure handler.
                        logoProgressBar.visibility = View.GONE
                    }
                })
        }
    }

    private fun showForgotPasswordScreen() {
        val forgotPasswordFragment = ForgotPasswordFragment()
        replaceFragment(R.id.container, forgotPasswordFragment, ForgotPasswordFragment::class.java.simpleName)
    }

    private fun attemptLogin() {
        if (AppUtil.isNetworkAvailable(mContext)) {
            showProgress()
            loginRepository.login(createLogInBody())
        } else {
            hideProgress()
            showMessage(resources.getString(R.string.no_internet_message))
        }
    }

    private fun createLogInBody(): LogInBody {
        // Email is trimmed but the password is sent exactly as typed, matching the checks in
        // validateInputs.
        val logInBody = LogInBody()
        logInBody.email_id = requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.text.toString().trim()
        logInBody.keep_login = "1"
        logInBody.password = requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)?.text.toString()
        logInBody.token = ""
        return logInBody
    }

    private fun showProgress() {
        // Disabling the login button prevents a second request while one is pending; hideProgress
        // re-enables it.
        requireView().findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.btLogin)?.isEnabled = false
    }

    private fun hideProgress() {
        // Uses the nullable view so it does nothing once the view is gone, unlike showProgress,
        // which requires a view.
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
        view?.findViewById<AppCompatButton>(R.id.btLogin)?.isEnabled = true
    }

    private fun hideKeyboard(
        context: Context, view: View
    ) {
        CommonUtil.hideKeyboard(context, view)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // initViews runs here rather than in onViewCreated so that mContext and appSessionManager
        // are ready before the listeners and prefill below use them.
        val view = inflater.inflate(R.layout.ipsdk_login_fragment, container, false)
        initViews(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupActionBar()
        requireView().findViewById<AppCompatButton>(R.id.btLogin)?.setOnClickListener {
            if (validateInputs()) {
                hideKeyboard(mContext,requireView().findViewById<AppCompatButton>(R.id.btLogin))
                // The checkbox state is persisted before the request is sent, so onAuthError can
                // later reset it.
                appSessionManager.setRememberMe(requireView().findViewById<AppCompatCheckBox>(R.id.rememberMeCheckBox).isChecked)
                attemptLogin()
            }
        }

        requireView().findViewById<AppCompatTextView>(R.id.tvForgotPassword)?.setOnClickListener {
                showForgotPasswordScreen()
        }

        // Set saved credentials if Remember Me is checked
        if (appSessionManager.isRememberMeEnabled()) {
            requireView().findViewById<AppCompatCheckBox>(R.id.rememberMeCheckBox).isChecked = true
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)
                ?.setText(appSessionManager.savedEmail)
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)
                ?.setText(appSessionManager.savedPassword)
        } else {
            // Ensure Remember Me is false if not enabled
            requireView().findViewById<AppCompatCheckBox>(R.id.rememberMeCheckBox).isChecked = false
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.setText("")
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)?.setText("")
        }
    }

    private fun showErrorDialogue(type: String) {
        var message = ""
        // Any type other than the three listed leaves message empty, and the alert is still shown.
        when (type) {
            "dual_auth_enable" -> message = getString(R.string.ipsdk_dual_auth_type_check)
            "organization" -> message = getString(R.string.ipsdk_different_organization)
            "user" -> message = getString(R.string.ipsdk_user_type_check)

        }
        CommonUtil.instance.showPositiveAlert(mContext, message, getString(R.string.ipsdk_ok), { dialog, which -> }, false)
    }

    private fun handleLoggedInUser(user: User) {
        // Keeps the role as received under original_role before the user is saved.
        user.original_role = user.role.toString()
        appSessionManager.saveUser(user)
        appSessionManager.isLoggedIn = true
        CloudRestApi.restService.registerAccessToken(user.accesstoken)
        // Requested after saveUser and registerAccessToken, so the session already holds the new
        // user when the signature request is made.
        CDNSignatureRepository(mContext).requestCdnSignature(user.organizationId)
        if (user.role == "user") {
            appSessionManager.isNormalUser = true
        }
        //launch list of applications fragment
        popLoginBackStack()
        // The back-stack pop runs first, so the Login entry and everything above it are removed
        // before the application list replaces the container content.
        replaceFragment(R.id.container,ApplicationListFragment.newInstance(), ApplicationListFragment::class.java.simpleName, false)
    }

    private fun showDualAuthOtp(token: String?, emailID: String) {
        val dualAuthOtpFragment = DualAuthOtpFragment.newInstance(token, emailID)
        replaceFragment(R.id.container, dualAuthOtpFragment, DualAuthOtpFragment::class.java.simpleName)
    }

    private fun popLoginBackStack() {
        val fragmentManager = requireActivity().supportFragmentManager
        // With an empty back stack there is nothing to pop, and the list simply replaces the login
        // screen.
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack(LoginFragment::class.java.simpleName, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    private fun setupActionBar() {
        // When the fragment is detached the cast yields null, and every action-bar call below is
        // skipped.
        val activity = activity as IPSDKHomeDialogActivity?
        val actionBar = activity?.supportActionBar
        actionBar?.show()
        actionBar?.title = ""
        actionBar?.setDisplayShowTitleEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(false)
        activity?.setToolbarTitle(getString(R.string.ipsdk_login))
        actionBar?.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.white))
    }

    private fun isValidEmail(email: String): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private fun validateInputs(): Boolean {
        val email = requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.text.toString().trim()
        // An empty field and a malformed address produce the same message.
        if (email.isEmpty()) {
            showMessage(resources.getString(R.string.ipsdk_invalid_email))
            return false
        } else if (!isValidEmail(email)) {
            showMessage(resources.getString(R.string.ipsdk_invalid_email))
            return false
        }

        val password = requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)?.text.toString()

        // Passwords need at least 7 characters. For example, "abc1234" (7) passes and "abc123" (6)
        // is rejected.
        if (password.length < 7) {
            showMessage(resources.getString(R.string.ipsdk_require_password))
            return false
        }

        return true
    }

    override fun onAuthError(message: String?) {
        // Remember Me is switched off on any error, so the next visit opens with empty fields.
        showError(message)
        appSessionManager.setRememberMe(false)
        hideProgress()
    }

    override fun onAuthenticated(
        status: Int,
        user: User?,
        token: String?
    ) {
        // Save credentials if Remember Me is checked. An answer that arrives after the user left
        // this screen (its view destroyed) is dropped.
        val rememberMe = view?.findViewById<AppCompatCheckBox>(R.id.rememberMeCheckBox) ?: return
        if (rememberMe.isChecked) {
            // The fields are read when the answer arrives, not when the request was sent, so any
            // edits made in between are what gets saved.
            appSessionManager.saveCredentials(view?.findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.text.toString(), view?.findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)?.text.toString())
        }

        // 1015: the account requires dual authentication
        if (status == 1015) {
            showDualAuthOtp(token, view?.findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.text.toString())
        } else {
            if (user?.role == "user"){
                // Every status other than 1015 goes through handleLoggedInUser, whatever the role.
                handleLoggedInUser(user!!)
            } else handleLoggedInUser(user!!)
        }
        // Re-enables the login button after either outcome, including when navigation has already
        // replaced this screen.
        hideProgress()
    }

    override fun onFragmentResumed() {
        super.onFragmentResumed()
        // Reapplies the toolbar title and styling whenever this screen resumes, since other
        // screens may have changed the shared action bar.
        setupActionBar()
    }
    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
