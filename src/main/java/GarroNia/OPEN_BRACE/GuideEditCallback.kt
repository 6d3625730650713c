/*
 * Receives the edited guide's tour data, or an error.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourPostTour

/**
 * Result of a guide edit; the error message may be null.
 */
interface GuideEditCallback {
    fun onSuccess(body: TourPostTour)
    fun onError(message: String?)
}
