package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.StepPostApiResponse
import rx.SingleSubscriber

/**
 * Result of creating or updating a step; the error message may be null.
 */
interface StepPostCallback {
    fun onSuccess(stepPostApiResponse: StepPostApiResponse)
    fun onError(message: String?)
}

class StepPostResponseCallback(stepPostCall: StepPostCall<*>, subscriber: SingleSubscriber<in StepPostApiResponse>) :
        ApiReplyCallback<StepPostApiResponse>(stepPostCall.apiRepository, subscriber, StepPostApiResponse::class.java)
