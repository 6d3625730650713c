/*
 * Sends a new step order to the shared ApiRepository and hands the result to a StepOrderCallback
 * registered earlier; because that field is lateinit, setResponseInterface must be called before
 * updateOrder. The request is subscribed on a new thread and observed on the Android main thread,
 * so callbacks run on the UI thread.
 */
package org.zenvenix.creator.feature.steplist

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.StepOrderCallback
import android.content.Context
import org.zenvenix.creator.restapi.model.StepUpdateOrderApiResponse
import org.zenvenix.creator.restapi.model.StepUpdateOrderBody
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class StepUpdateOrderRepository(context: Context) {
    private val api: ApiRepository = ApiRepository.getInstance(context)
    private lateinit var stepUpdateOrderResponseInterface: StepOrderCallback

    fun setResponseInterface(mStepUpdateOrderResponseInterface: StepOrderCallback) {
        this.stepUpdateOrderResponseInterface = mStepUpdateOrderResponseInterface
    }

    fun updateOrder(stepUpdateOrderBody: StepUpdateOrderBody) {
        api.updateStepOrder(stepUpdateOrderBody)?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleSubscriber<StepUpdateOrderApiResponse>() {
                    override fun onSuccess(stepUpdateOrderApiResponse: StepUpdateOrderApiResponse?) {
                        // Comparing the nullable flag with false accepts only a non-null response
                        // whose error is false; a null response falls to the else branch.
                        if (stepUpdateOrderApiResponse?.error == false) {
                            stepUpdateOrderResponseInterface.onStepOrderUpdated(stepUpdateOrderApiResponse)
                        } else {
                            stepUpdateOrderResponseInterface.onError(stepUpdateOrderApiResponse?.message?.get(0).toString())
                        }
                    }

                    override fun onError(error: Throwable?) {
                        // Transport failures report the full stack trace as a string.
                        stepUpdateOrderResponseInterface.onError(error?.stackTraceToString())
                    }
                })
    }
}
