/*
 * Backs an RxJava Single for logout: each subscription calls mIPSDKServices.logout with a fresh
 * LogoutCallback. No request body is sent; api is kept for the callback's error helpers.
 */
package GarroNia.OPEN_BRACE

import rx.Single
import rx.SingleSubscriber

import org.zenvenix.creator.restapi.model.LogoutResponse

import timber.log.Timber

class LogoutSingle(
    val api: CloudRestApi
) : Single.OnSubscribe<LogoutResponse> {
    override fun call(singleSubscriber: SingleSubscriber<in LogoutResponse>) {
        try {
            ApiRepository.mIPSDKServices.logout(
                LogoutCallback(this, singleSubscriber)
            )
        } catch (e: Exception) {
            Timber.e(e)
            singleSubscriber.onError(e)
        }
    }
}
