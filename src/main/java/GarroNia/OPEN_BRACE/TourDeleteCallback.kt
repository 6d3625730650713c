package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourDeleteApiResponse
import org.zenvenix.creator.restapi.model.TourPostTour

interface TourDeleteCallback {
    /**
     * Success passes the deleted tour with the response; the error message may be null.
     */
    fun onTourDeleted(tourDeleteApiResponse: TourDeleteApiResponse, tourPostTour: TourPostTour)
    fun onError(message: String?)
}
