/*
 * Wraps the step delete request as an Rx Single. The request goes out when subscribed, and
 * ApiReplyCallback passes the parsed reply to the subscriber.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.StepDeleteApiResponse
import org.zenvenix.creator.restapi.model.StepDeleteBody
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class DeleteStepSingle(
    private val repository: ApiRepository,
    private val body: StepDeleteBody?
) : Single.OnSubscribe<StepDeleteApiResponse> {
    override fun call(subscriber: SingleSubscriber<in StepDeleteApiResponse>) {
        try {
            // A new request goes out on every subscription. A throw while starting it is logged
            // and reaches the subscriber through onError.
            ApiRepository.mIPSDKServices.deleteStep(body, ApiReplyCallback(repository, subscriber, StepDeleteApiResponse::class.java))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }
}
