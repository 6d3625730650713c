/*
 * Sends the publish body through ApiRepository on a new thread and reports to a
 * TourApiResultListener on the main thread. The TourPostTour is not part of the request. The
 * subscriber captures it and passes it back untouched together with a successful answer.
 */
package org.zenvenix.creator.feature.guide

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.TourApiResultListener
import android.content.Context
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourPublishApiResponse
import org.zenvenix.creator.restapi.model.TourPublishBody
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Publishes an unpublished guide or unpublishes a published one; the tour passed back still holds
 * its state from before the call.
 */
class GuidePublishRepository(context: Context) {

    private val apiService: ApiRepository = ApiRepository.getInstance(context)
    /**
     * Must be set through setCallback before the answer arrives, or the lateinit read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var resultListener: TourApiResultListener

    fun setCallback(resultListener: TourApiResultListener) {
        this.resultListener = resultListener
    }

    fun publishTour(tourPostTour: TourPostTour, tourPublishBody: TourPublishBody) {
        apiService.publishTour(tourPublishBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<TourPublishApiResponse>() {
                override fun onSuccess(value: TourPublishApiResponse?) {
                    // A null answer or one with the error flag goes to onError. Thrown failures
                    // reach onError through the override below, so the listener handles both the
                    // same way.
                    if (value != null && !value.error)
                        resultListener.onPublishResult(value, tourPostTour)
                    else
                        resultListener.onError(value?.message?.get(0).toString())
                }

                override fun onError(error: Throwable?) {
                    resultListener.onError(error?.message)
                }
            })
    }
}
