/*
 * Starts the edit-tour request when an RxJava Single is subscribed. call hands body and a new
 * EditTourCallback, bound to this and the subscriber, to mIPSDKServices.editTour, and that
 * callback later delivers the outcome.
 */
package GarroNia.OPEN_BRACE

import rx.Single
import rx.SingleSubscriber

import org.zenvenix.creator.restapi.model.TourEditBody
import org.zenvenix.creator.restapi.model.TourPostApiResponse

class EditTourSingle(
     val api: CloudRestApi,
     val body: TourEditBody?
    ) :
    Single.OnSubscribe<TourPostApiResponse> {
    override fun call(subscriber: SingleSubscriber<in TourPostApiResponse>) {
        try {
            ApiRepository.mIPSDKServices.editTour(
                body,
                EditTourCallback(this, subscriber)
            )
        } catch (e: Exception) {
            // failures while starting the request go to the subscriber's onError
            subscriber.onError(e)
        }
    }
}
