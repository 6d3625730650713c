package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.StepPostApiResponse
import org.zenvenix.creator.restapi.model.StepPostBody
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class PostStepAlternateSingle(
    private val repository: ApiRepository,
    private val body: StepPostBody?
) : Single.OnSubscribe<StepPostApiResponse> {
    override fun call(subscriber: SingleSubscriber<in StepPostApiResponse>) {
        try {
            ApiRepository.mIPSDKServices.postStepAlternate(body, ApiReplyCallback(repository, subscriber, StepPostApiResponse::class.java))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }
}
