/*
 * Checks the typed address, sends it through ForgotPasswordRepository, and, acting as the
 * ForgotPasswordCallback, shows the server's message on success or failure. A progress bar and a
 * disabled submit button cover the time between request and answer.
 */
package org.zenvenix.creator.feature.forgotPassword.view

import GarroNia.OPEN_BRACE.AppUtil
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.ForgotPasswordCallback
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.forgotPassword.ForgotPasswordRepository
import org.zenvenix.creator.restapi.model.ForgotPasswordResponse

/** Opened from the login screen: mails a password-reset link to the given address. */
class ForgotPasswordFragment : BaseFragment(), ForgotPasswordCallback {

    private lateinit var forgotPasswordRepository: ForgotPasswordRepository

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        forgotPasswordRepository = ForgotPasswordRepository(requireActivity())
        // Wired in onCreateView, before any click set up in onViewCreated can start a request.
        forgotPasswordRepository.setForgotPasswordCallback(this)
        return inflater.inflate(R.layout.ipsdk_forgot_password_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatButton>(R.id.bt_forgotPassword_submit).setOnClickListener {
            val email = view.findViewById<AppCompatEditText>(R.id.edt_forgotPassword_emailField).text.toString().trim()
            // Android's email pattern rejects empty or malformed input before the network check.
            // Text without an @, for example, fails here and sends nothing.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                showMessage(getString(R.string.ipsdk_invalid_email))
            } else if (!AppUtil.isNetworkAvailable(requireActivity())) {
                showMessage(getString(R.string.no_internet_message))
            } else {
                showProgress(true)
                forgotPasswordRepository.requestReset(email)
            }
        }
    }

    private fun showProgress(show: Boolean) {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = if (show) View.VISIBLE else View.GONE
        // Disabling submit while loading keeps a second tap from sending a duplicate reset
        // request.
        view?.findViewById<AppCompatButton>(R.id.bt_forgotPassword_submit)?.isEnabled = !show
    }

    override fun onForgotPasswordSuccess(forgotPasswordResponse: ForgotPasswordResponse) {
        showProgress(false)
        // Shows the first server message. A null or empty list passes null to showMessage.
        showMessage(forgotPasswordResponse.message?.firstOrNull())
    }

    override fun onError(message: String?) {
        showProgress(false)
        showError(message)
    }
}
