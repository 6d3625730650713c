/*
 * Sends the verify and resend requests through CloudRestApi and turns each answer into one
 * AuthCallback call. The request runs on a new thread, and the callback runs on the Android main
 * thread. Both requests go through deliver, so they report success and failure the same way.
 */
package org.zenvenix.creator.feature.dualAuth

import GarroNia.OPEN_BRACE.AuthCallback
import GarroNia.OPEN_BRACE.CloudRestApi
import android.content.Context
import org.zenvenix.creator.restapi.model.LogInOtpVerifyBody
import org.zenvenix.creator.restapi.model.LogInResendOtpVerifyBody
import org.zenvenix.creator.restapi.model.LogInResponse
import rx.Single
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/** Verifies the dual-authentication code of a login (code 1015) and asks for a new one. */
class DualAuthRepository(context: Context) {
    private val api: CloudRestApi = CloudRestApi.getInstance(context)
    /**
     * Must be set before any answer arrives, or the lateinit read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var authCallback: AuthCallback

    fun setAuthCallback(authCallback: AuthCallback) {
        this.authCallback = authCallback
    }

    fun verifyOtp(body: LogInOtpVerifyBody) = deliver(api.verifyLoginOtp(body))

    fun resendOtp(body: LogInResendOtpVerifyBody) = deliver(api.resendLoginOtp(body))

    private fun deliver(single: Single<LogInResponse>?) {
        // When the API returns no Single, nothing is sent and the callback never fires.
        single?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogInResponse>() {
                override fun onSuccess(value: LogInResponse?) {
                    if (value != null && !value.error) {
                        authCallback.onAuthenticated(value.code, value.data?.user, value.data?.token)
                    } else {
                        // A null answer, or one flagged as an error, passes the first server
                        // message, or null when the list is null or empty.
                        authCallback.onAuthError(value?.message?.firstOrNull())
                    }
                }

                override fun onError(error: Throwable?) {
                    authCallback.onAuthError(error?.message)
                }
            })
    }
}
