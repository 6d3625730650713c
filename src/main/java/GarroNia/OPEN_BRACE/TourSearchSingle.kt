package GarroNia.OPEN_BRACE

import rx.Single
import rx.SingleSubscriber

import org.zenvenix.creator.restapi.model.TourListApiObject

class TourSearchSingle(
     val page: Int,
     val pageSize: Int,
     val query: String?,
     val category: String?,
     val sort: String?
    ) :
    Single.OnSubscribe<TourListApiObject> {
        /**
         * The subscriber may be null, but TourSearchCallback dereferences it with !!, so a null
         * subscriber throws once the response arrives.
         */
        override fun call(subscriber: SingleSubscriber<in TourListApiObject>?) {
        ApiRepository.mIPSDKServices.searchTours(
            page,
            pageSize,
            query,
            category,
            sort,
                TourSearchCallback(subscriber)
                )
    }
}
