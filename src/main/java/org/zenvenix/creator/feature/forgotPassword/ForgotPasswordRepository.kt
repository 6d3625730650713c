/*
 * Posts the email to CloudRestApi.forgotPassword on a new thread and reports to the
 * ForgotPasswordCallback on the main thread. A response without the error flag goes whole to
 * onForgotPasswordSuccess, and anything else goes to onError as text.
 */
package org.zenvenix.creator.feature.forgotPassword

import GarroNia.OPEN_BRACE.CloudRestApi
import GarroNia.OPEN_BRACE.ForgotPasswordCallback
import android.content.Context
import org.zenvenix.creator.restapi.model.ForgotPasswordResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/** Asks the server to mail a password-reset link. */
class ForgotPasswordRepository(context: Context) {
    private val api: CloudRestApi = CloudRestApi.getInstance(context)
    /**
     * Must be set before requestReset's answer arrives, or the lateinit read throws.
     */
    private lateinit var forgotPasswordCallback: ForgotPasswordCallback

    fun setForgotPasswordCallback(forgotPasswordCallback: ForgotPasswordCallback) {
        this.forgotPasswordCallback = forgotPasswordCallback
    }

    fun requestReset(email: String) {
        // When forgotPassword returns no Single, nothing is sent and no callback ever fires.
        api.forgotPassword(email)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<ForgotPasswordResponse>() {
                override fun onSuccess(value: ForgotPasswordResponse?) {
                    if (value != null && !value.error) {
                        forgotPasswordCallback.onForgotPasswordSuccess(value)
                    } else {
                        // For a null response or a set error flag, passes the first server
                        // message, or null if the list is null or empty.
                        forgotPasswordCallback.onError(value?.message?.firstOrNull())
                    }
                }

                override fun onError(error: Throwable?) {
                    forgotPasswordCallback.onError(error?.message)
                }
            })
    }
}
