/*
 * Sends a step-post body to the server through one of two ApiRepository endpoints and reports the
 * outcome to a single StepPostCallback. Each submit call runs the request on a new thread,
 * delivers the result on the main thread and stores the resulting Subscription. A non-null
 * response with error false goes to onSuccess. Anything else goes to onError: a null response, an
 * error-flagged response or a thrown failure. setResponseListener must be called before
 * submitting, and unSubscribe cancels the most recent request.
 */
package org.zenvenix.creator.feature.postStep

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.StepPostCallback
import android.content.Context
import org.zenvenix.creator.restapi.model.StepPostApiResponse
import org.zenvenix.creator.restapi.model.StepPostBody
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class StepDataRepository(context: Context) {
    /**
     * Obtained through getInstance, so it is shared with any other caller of that method.
     */
    private val stepPostService: ApiRepository = ApiRepository.getInstance(context)
    private lateinit var responseListener: StepPostCallback
    /**
     * Holds only the latest request; a second submit overwrites it, so unSubscribe cancels just
     * that one.
     */
    private var subscription: Subscription? = null

    fun setResponseListener(responseListener: StepPostCallback) {
        this.responseListener = responseListener
    }

    fun submitStep(stepPostBody: StepPostBody?) {
        subscription = stepPostService.postStep(stepPostBody)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleSubscriber<StepPostApiResponse?>() {
                    override fun onSuccess(value: StepPostApiResponse?) {
                        if (value != null && !value.error) {
                            responseListener.onSuccess(value)
                        } else {
                            // Reports the first server message. With a null response, the safe
                            // calls yield null, and toString turns it into the text "null".
                            responseListener.onError(value?.message?.get(0).toString())
                        }
                    }

                    override fun onError(error: Throwable?) {
                        // Passes the throwable's message, which may itself be null.
                        responseListener.onError(error?.message)
                    }
                })!!
    }

    /**
     * Follows the same flow as submitStep; only the endpoint called differs.
     */
    fun submitStepAlternate(stepPostBody: StepPostBody?) {
        subscription = stepPostService.postStepAlternate(stepPostBody)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleSubscriber<StepPostApiResponse?>() {
                    override fun onSuccess(value: StepPostApiResponse?) {
                        if (value != null && !value.error) {
                            responseListener.onSuccess(value)
                        } else {
                            responseListener.onError(value?.message?.get(0).toString())
                        }
                    }
                    override fun onError(error: Throwable?) {
                        responseListener.onError(error?.message)
                    }
                })!!
    }


    fun unSubscribe() {
        subscription?.let {
            // Skips requests that have already finished or been cancelled.
            if (!it.isUnsubscribed)
            it.unsubscribe()
        }
    }
}
