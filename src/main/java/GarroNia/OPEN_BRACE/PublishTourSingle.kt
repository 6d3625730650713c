package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourPublishApiResponse
import org.zenvenix.creator.restapi.model.TourPublishBody
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class PublishTourSingle(
    private val repository: ApiRepository,
    private val body: TourPublishBody?
) : Single.OnSubscribe<TourPublishApiResponse> {
    override fun call(subscriber: SingleSubscriber<in TourPublishApiResponse>) {
        try {
            ApiRepository.mIPSDKServices.publishTour(body, ApiReplyCallback(repository, subscriber, TourPublishApiResponse::class.java))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }
}
