/*
 * Sends the delete body through ApiRepository on a new thread and answers through the
 * TourDeleteCallback on the main thread. Only tourDeleteBody goes to the server. The TourPostTour
 * is captured by the subscriber and passed back untouched together with a successful answer.
 */
package org.zenvenix.creator.feature.guide

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.TourDeleteCallback
import android.content.Context
import org.zenvenix.creator.restapi.model.TourDeleteApiResponse
import org.zenvenix.creator.restapi.model.TourDeleteBody
import org.zenvenix.creator.restapi.model.TourPostTour
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Deletes a guide; the deleted tour is handed back with the answer.
 */
class GuideDeleteRepository(context: Context) {

    private val apiService: ApiRepository = ApiRepository.getInstance(context)
    /**
     * Must be set through setCallback before the answer arrives, or the lateinit read throws.
     */
    private lateinit var tourDeleteCallback: TourDeleteCallback

    fun setCallback(tourDeleteCallback: TourDeleteCallback) {
        this.tourDeleteCallback = tourDeleteCallback
    }

    fun deleteTour(tourPostTour: TourPostTour, tourDeleteBody: TourDeleteBody) {
        apiService.deleteTour(tourDeleteBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<TourDeleteApiResponse>() {
                override fun onSuccess(value: TourDeleteApiResponse?) {
                    // Only a non-null answer without the error flag counts as deleted. Server
                    // errors go to onError with the first message as text.
                    if (value != null && !value.error)
                        tourDeleteCallback.onTourDeleted(value, tourPostTour)
                    else
                        tourDeleteCallback.onError(value?.message?.get(0).toString())
                }

                override fun onError(error: Throwable?) {
                    tourDeleteCallback.onError(error?.message)
                }
            })
    }
}
