/*
 * Tour-create answer: the common ApiResponse fields plus the returned tour, which may be null.
 */
package org.zenvenix.creator.restapi.model

class TourPostApiResponse(val data: Data? = null) : ApiResponse() {
    class Data(val tour: TourPostTour? = null)
}
