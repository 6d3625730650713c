/*
 * Starts OTP verification on each subscription by giving body and a LoginOtpVerifyCallback bound
 * to this and the subscriber to verifyLoginOtp. The callback reads api from this instance for its
 * error helpers.
 */
package GarroNia.OPEN_BRACE

import rx.Single
import rx.SingleSubscriber

import org.zenvenix.creator.restapi.model.LogInOtpVerifyBody
import org.zenvenix.creator.restapi.model.LogInResponse

import timber.log.Timber

class LoginOtpVerifySingle(
     val api: CloudRestApi,
     val body: LogInOtpVerifyBody?
) :
    Single.OnSubscribe<LogInResponse> {
    override fun call(singleSubscriber: SingleSubscriber<in LogInResponse>) {
        try {
            ApiRepository.mIPSDKServices.verifyLoginOtp(
                body,
                LoginOtpVerifyCallback(this, singleSubscriber)
            )
        } catch (e: Exception) {
            Timber.e(e)
            singleSubscriber.onError(e)
        }
    }
}
