package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourUnlockApiResponse

/**
 * Results of the guide list (GuideRepository) and of a lock change (GuideUnlockRepository.setListener).
 * A listener overrides the results it asks for.
 */
interface TourListListener {
    fun onTourListLoaded(tourList: List<TourPostTour>) {}
    fun onNoResults() {}
    fun onTourUnlocked(tourUnlockApiResponse: TourUnlockApiResponse, postTour: TourPostTour, isPublishCall: Boolean) {}
    fun onSessionExpired() {}
    fun onError(message: String?)
}
