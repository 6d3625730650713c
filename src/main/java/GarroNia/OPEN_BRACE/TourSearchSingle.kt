/*
 * Backs an RxJava Single for a paged tour search: each subscription forwards limit, offset,
 * organizationId, searchText and tourType with a TourSearchCallback to searchTours. Nothing here
 * catches exceptions, so they propagate out of call.
 */
package GarroNia.OPEN_BRACE

import rx.Single
import rx.SingleSubscriber

import org.zenvenix.creator.restapi.model.TourListApiObject

class TourSearchSingle(
     val limit: Int,
     val offset: Int,
     val organizationId: String?,
     val searchText: String?,
     val tourType: String?
    ) :
    Single.OnSubscribe<TourListApiObject> {
        override fun call(subscriber: SingleSubscriber<in TourListApiObject>?) {
        ApiRepository.mIPSDKServices.searchTours(
            limit,
            offset,
            organizationId,
            searchText,
            tourType,
                TourSearchCallback(subscriber)
                )
    }
}
