/*
 * Wraps fetching one tour by id as an rx Single source; the nullable subscriber is passed on to
 * TourFetchCallback, which signals the result.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourApiResponse
import rx.Single
import rx.SingleSubscriber

class TourFetchCall<T>(val apiRepository: ApiRepository, val tourId: String?) : Single.OnSubscribe<TourApiResponse> {
    override fun call(subscriber: SingleSubscriber<in TourApiResponse>?) {
        try {
            ApiRepository.mIPSDKServices.fetchTour(tourId, TourFetchCallback(this, subscriber))
        } catch (e: Exception) {

        }
    }
}
