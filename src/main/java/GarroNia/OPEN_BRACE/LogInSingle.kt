/*
 * Starts the login request each time the RxJava Single it backs is subscribed. It passes body and
 * a LogInSingleCallback bound to this and the subscriber. An exception thrown while starting is
 * logged with Timber and sent to onError.
 */
package GarroNia.OPEN_BRACE

import rx.Single
import rx.SingleSubscriber

import org.zenvenix.creator.restapi.model.LogInBody
import org.zenvenix.creator.restapi.model.LogInResponse

import timber.log.Timber

class LogInSingle(
        val api: CloudRestApi,
        val body: LogInBody?
) : Single.OnSubscribe<LogInResponse> {
    override fun call(singleSubscriber: SingleSubscriber<in LogInResponse>) {
        try {
            ApiRepository.mIPSDKServices.login(
                    body,
                    LogInSingleCallback(this, singleSubscriber)
            )
        } catch (e: Exception) {
            Timber.e(e)
            singleSubscriber.onError(e)
        }
    }
}
