/*
 * Starts a tour-unlock request for the given body as an rx Single, handing this instance and the
 * subscriber to UnlockTourCallback. An exception while starting the request goes to onError
 * instead.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourUnlockApiResponse
import org.zenvenix.creator.restapi.model.TourUnlockBody
import rx.Single
import rx.SingleSubscriber

internal class UnlockTourOnSubscribe(
    val repository: ApiRepository,
    private val body: TourUnlockBody?
) : Single.OnSubscribe<TourUnlockApiResponse> {
    override fun call(subscriber: SingleSubscriber<in TourUnlockApiResponse>) {
        try {
            val creatorService = ApiRepository.mIPSDKServices
            creatorService.unlockTour(body, UnlockTourCallback(this, subscriber))
        } catch (e: Exception) {
            subscriber.onError(e)
        }
    }
}
