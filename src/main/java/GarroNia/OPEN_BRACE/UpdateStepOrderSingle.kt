package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.StepUpdateOrderApiResponse
import org.zenvenix.creator.restapi.model.StepUpdateOrderBody
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class UpdateStepOrderSingle(
    private val repository: ApiRepository,
    private val body: StepUpdateOrderBody?
) : Single.OnSubscribe<StepUpdateOrderApiResponse> {
    override fun call(subscriber: SingleSubscriber<in StepUpdateOrderApiResponse>) {
        try {
            ApiRepository.mIPSDKServices.updateStepOrder(body, ApiReplyCallback(repository, subscriber, StepUpdateOrderApiResponse::class.java))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }
}
