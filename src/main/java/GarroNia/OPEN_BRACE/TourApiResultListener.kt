package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourPublishApiResponse
import org.zenvenix.creator.restapi.model.TourUnlockApiResponse

/**
 * Results of publishing (GuidePublishRepository) and of a lock change (GuideUnlockRepository.setCallback);
 * the tour passed back carries its state from before the call.
 */
interface TourApiResultListener {
    fun onUnlockResult(tourUnlockApiResponse: TourUnlockApiResponse, tourPostTour: TourPostTour, isPublishCall: Boolean) {}
    fun onPublishResult(tourPublishApiResponse: TourPublishApiResponse, tourPostTour: TourPostTour)
    fun onError(message: String?)
}
