/*
 * Sends a step-deletion request through the shared ApiRepository and reports the outcome to a
 * callback that must be registered first with setResponseInterface. The callback field is
 * lateinit, so a result arriving before registration throws UninitializedPropertyAccessException.
 * The request is subscribed on a new thread and its result is observed on the Android main thread.
 */
package org.zenvenix.creator.feature.steplist

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.StepDeleteResponseInterface
import android.content.Context
import org.zenvenix.creator.restapi.model.StepDeleteApiResponse
import org.zenvenix.creator.restapi.model.StepDeleteBody
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class StepDeleteRepository(context: Context) {
    private val api: ApiRepository = ApiRepository.getInstance(context)
    private lateinit var stepDeleteResponseInterface: StepDeleteResponseInterface


    fun setResponseInterface(mStepDeleteResponseInterface: StepDeleteResponseInterface) {
        this.stepDeleteResponseInterface = mStepDeleteResponseInterface
    }

    /**
     * step_id is not passed to the API call; it is only echoed back through onStepDeleted so the
     * caller can tell which step was removed.
     */
    fun deleteStep(step_id: String, stepDeleteBody: StepDeleteBody) {

        api.deleteStep(stepDeleteBody)?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleSubscriber<StepDeleteApiResponse>() {

                    override fun onSuccess(stepDeleteApiResponse: StepDeleteApiResponse?) {
                        if (stepDeleteApiResponse != null && !stepDeleteApiResponse.error) {
                            stepDeleteResponseInterface.onStepDeleted(stepDeleteApiResponse, step_id)
                        } else {
                            // A null response and an error response both land here; when the
                            // message list is null, the reported text becomes the string "null".
                            stepDeleteResponseInterface.onError(stepDeleteApiResponse?.message?.get(0).toString())
                        }
                    }

                    override fun onError(error: Throwable?) {
                        stepDeleteResponseInterface.onError(error?.stackTraceToString())
                    }
                })
    }
}
