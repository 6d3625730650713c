package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.StepPostApiResponse
import org.zenvenix.creator.restapi.model.StepPostBody
import rx.Single
import rx.SingleSubscriber

class StepPostCall<T>(val apiRepository: ApiRepository, val body: StepPostBody?) : Single.OnSubscribe<StepPostApiResponse> {
    override fun call(singleSubscriber: SingleSubscriber<in StepPostApiResponse>) {
        try {
            // The subscriber is signalled only by StepPostResponseCallback once the request completes,
            // never by this method.
            ApiRepository.mIPSDKServices.postStep(body, StepPostResponseCallback(this, singleSubscriber))
        } catch (e: Exception) {
        }
    }
}
