/*
 * Single-tour answer: the common ApiResponse fields plus the tour, which may be null.
 */
package org.zenvenix.creator.restapi.model

class TourApiResponse(val data: Data? = null) : ApiResponse() {
    class Data(val tour: TourPostTour? = null)
}
