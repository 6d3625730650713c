/*
 * Tour list answer: the common ApiResponse fields plus the tours, which may be null.
 */
package org.zenvenix.creator.restapi.model

class TourListApiObject(val data: Data? = null) : ApiResponse() {
    class Data(val tours: List<TourPostTour>? = null)
}
