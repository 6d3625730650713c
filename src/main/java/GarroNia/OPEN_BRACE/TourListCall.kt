/*
 * Wraps the tour list request as an rx Single source; TourListCallback signals the result, and a
 * throw from fetchTourList propagates out of call.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.GuideRequestData
import org.zenvenix.creator.restapi.model.TourListApiObject
import rx.Single
import rx.SingleSubscriber

class TourListCall<T>(val apiRepository: ApiRepository, val data: GuideRequestData?) : Single.OnSubscribe<TourListApiObject> {

    override fun call(singleSubscriber: SingleSubscriber<in TourListApiObject>) {
        ApiRepository.mIPSDKServices.fetchTourList(data, TourListCallback(this, singleSubscriber))
    }
}
