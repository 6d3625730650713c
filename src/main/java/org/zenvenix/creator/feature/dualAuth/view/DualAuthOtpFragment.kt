/*
 * Shows the code entry screen and sends the typed code or a resend request through
 * DualAuthRepository. It also receives both answers as the AuthCallback. The token and email
 * arrive in the arguments bundle, every request sends them back, and a resend answer may replace
 * the token. A verified user is stored as logged in, the access token is registered, and a CDN
 * signature is requested. The fragment then gives way to the application list.
 */
package org.zenvenix.creator.feature.dualAuth.view

import GarroNia.OPEN_BRACE.AuthCallback
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.CloudRestApi
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.applications.view.ApplicationListFragment
import org.zenvenix.creator.feature.cdnSignature.CDNSignatureRepository
import org.zenvenix.creator.feature.dualAuth.DualAuthRepository
import org.zenvenix.creator.restapi.model.LogInOtpVerifyBody
import org.zenvenix.creator.restapi.model.LogInResendOtpVerifyBody
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager

/**
 * Opened by the login screen when the account uses dual authentication (code 1015): the user
 * enters the code mailed to them; a verified code signs the user in as a login does.
 */
class DualAuthOtpFragment : BaseFragment(), AuthCallback {

    companion object {
        /**
         * The token and email travel in the arguments bundle, which Android restores when the
         * fragment is recreated. They are read back under the same keys in onCreateView.
         */
        fun newInstance(token: String?, email: String) = DualAuthOtpFragment().apply {
            arguments = Bundle().apply {
                putString("token", token)
                putString("email_id", email)
            }
        }
    }

    private lateinit var dualAuthRepository: DualAuthRepository
    private lateinit var appSessionManager: AppSessionManager
    private var token: String? = null
    private var email = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        token = arguments?.getString("token")
        // A missing email becomes an empty string, so the description and request bodies never
        // carry null for it.
        email = arguments?.getString("email_id").orEmpty()
        appSessionManager = AppSessionManager(requireActivity())
        dualAuthRepository = DualAuthRepository(requireActivity())
        // Must come after the repository is created and before any click can send a request, since
        // the repository's callback is lateinit.
        dualAuthRepository.setAuthCallback(this)
        return inflater.inflate(R.layout.ipsdk_dual_auth_otp_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatTextView>(R.id.tv_dualAuth_description).text = getString(R.string.ipsdk_otp_sent, email)
        view.findViewById<AppCompatButton>(R.id.bt_dualAuth_verify).setOnClickListener {
            // Trimming lets a code typed with surrounding spaces still verify, and input of only
            // spaces counts as empty.
            val otp = view.findViewById<AppCompatEditText>(R.id.edt_dualAuth_otpField).text.toString().trim()
            if (otp.isEmpty()) {
                showMessage(getString(R.string.ipsdk_require_otp))
            } else {
                // Turning progress on disables the verify button, so a second tap can't send
                // another request until an answer calls showProgress(false).
                showProgress(true)
                dualAuthRepository.verifyOtp(LogInOtpVerifyBody(email, token, otp))
            }
        }
        view.findViewById<AppCompatTextView>(R.id.tv_dualAuth_resend).setOnClickListener {
            showProgress(true)
            dualAuthRepository.resendOtp(LogInResendOtpVerifyBody(email, token))
        }
    }

    private fun showProgress(show: Boolean) {
        // view is null once the fragment's view is destroyed. An answer that arrives late then
        // skips the UI update instead of throwing.
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = if (show) View.VISIBLE else View.GONE
        view?.findViewById<AppCompatButton>(R.id.bt_dualAuth_verify)?.isEnabled = !show
    }

    override fun onAuthenticated(code: Int, user: User?, token: String?) {
        showProgress(false)
        if (user == null) {
            // A resent code: the answer may carry a new token for the next verification.
            if (token != null) this.token = token
            Toast.makeText(requireContext(), getString(R.string.ipsdk_otp_sent, email), Toast.LENGTH_SHORT).show()
            return
        }
        // The same steps as a password login.
        user.original_role = user.role.toString()
        appSessionManager.saveUser(user)
        appSessionManager.isLoggedIn = true
        CloudRestApi.restService.registerAccessToken(user.accesstoken)
        CDNSignatureRepository(requireContext()).requestCdnSignature(user.organizationId)
        // Only the exact role text "user" sets the flag. Any other role leaves isNormalUser as it
        // was.
        if (user.role == "user") {
            appSessionManager.isNormalUser = true
        }
        // Pops the back stack down to and including the entry named after this class, so Back from
        // the application list doesn't return to the code screen.
        parentFragmentManager.popBackStack(DualAuthOtpFragment::class.java.simpleName, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        replaceFragment(R.id.container, ApplicationListFragment.newInstance(), ApplicationListFragment::class.java.simpleName, false)
    }

    /**
     * Server error answers and thrown failures both arrive here. Progress is hidden first, so the
     * verify button works again for a retry.
     */
    override fun onAuthError(message: String?) {
        showProgress(false)
        showError(message)
    }
}
