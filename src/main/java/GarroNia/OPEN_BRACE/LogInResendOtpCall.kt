/*
 * Wraps the login OTP resend request as an rx Single source; each subscription starts
 * resendLogInOtp, and LogInResendOtpCallback later delivers the outcome.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.LogInResendOtpVerifyBody
import org.zenvenix.creator.restapi.model.LogInResponse
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

class LogInResendOtpCall<T>(val apiRepository: ApiRepository, val body: LogInResendOtpVerifyBody?) : Single.OnSubscribe<LogInResponse> {
    override fun call(singleSubscriber: SingleSubscriber<in LogInResponse>) {
        try {
            ApiRepository.mIPSDKServices.resendLogInOtp(body, LogInResendOtpCallback(this, singleSubscriber))
        } catch (e: Exception) {
            Timber.e(e)
            // A throw while starting the request reaches the subscriber as an error.
            singleSubscriber.onError(e)
        }
    }
}
