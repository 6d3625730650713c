/*
 * Wraps the tour preview request for a tour id as an rx Single source; TourPreviewCallback
 * receives the subscriber and signals it once the request completes.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourApiResponse
import rx.Single
import rx.SingleSubscriber

class TourPreviewCall<T>(val apiRepository: ApiRepository, val tourId: String?) : Single.OnSubscribe<TourApiResponse> {
    override fun call(subscriber: SingleSubscriber<in TourApiResponse>?) {
        try {
            // The subscriber is nullable here, but TourPreviewCallback uses it with !!.
            ApiRepository.mIPSDKServices.getTourPreview(tourId, TourPreviewCallback(this, subscriber))
        } catch (e: Exception) {

        }
    }
}
