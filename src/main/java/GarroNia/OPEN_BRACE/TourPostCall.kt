package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourPostApiResponse
import org.zenvenix.creator.restapi.model.TourPostBody
import rx.Single
import rx.SingleSubscriber

class TourPostCall<T>(val apiRepository: ApiRepository, val body: TourPostBody?) : Single.OnSubscribe<TourPostApiResponse> {

    /**
     * The subscriber must be non-null: TourPostResponseCallback dereferences it with !! when the request
     * completes.
     */
    override fun call(subscriber: SingleSubscriber<in TourPostApiResponse>?) {
        ApiRepository.mIPSDKServices.postTour(body, TourPostResponseCallback(this, subscriber))
    }
}
