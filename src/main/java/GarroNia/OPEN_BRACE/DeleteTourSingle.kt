/*
 * Wraps the guide delete request as an Rx Single. Each subscription sends it through the shared
 * service, with ApiReplyCallback delivering the reply.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourDeleteApiResponse
import org.zenvenix.creator.restapi.model.TourDeleteBody
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class DeleteTourSingle(
    private val repository: ApiRepository,
    private val body: TourDeleteBody?
) : Single.OnSubscribe<TourDeleteApiResponse> {
    override fun call(subscriber: SingleSubscriber<in TourDeleteApiResponse>) {
        try {
            // Each subscription repeats the request. An exception while starting it is logged and
            // handed to the subscriber's onError rather than thrown.
            ApiRepository.mIPSDKServices.deleteTour(body, ApiReplyCallback(repository, subscriber, TourDeleteApiResponse::class.java))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }
}
