/*
 * Reports a loaded tour or an error; onComplete is optional.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourPostTour

interface TourLoadCallback {
    fun onTourLoaded(tourPostTour: TourPostTour)
    fun onError(message: String?)
    fun onComplete() {}
}
