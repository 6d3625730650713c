/*
 * Posts a new tour and, on success, passes only the tour object from the reply to the registered
 * callback. setResponseInterface must come first, since the lateinit callback is read when the
 * reply arrives. Work is done on a new thread and results are delivered on the Android main
 * thread.
 */
package org.zenvenix.creator.feature.postGuide

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.TourPostCallback

import android.content.Context

import org.zenvenix.creator.restapi.model.TourPostApiResponse
import org.zenvenix.creator.restapi.model.TourPostBody

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class GuideDataRepository(context: Context) {

    private val apiClient = ApiRepository.getInstance(context)
    private lateinit var guideDataResponseInterface: TourPostCallback

    fun setResponseInterface(guideResponseInterface: TourPostCallback) {
        guideDataResponseInterface = guideResponseInterface
    }

    /**
     * The body may be null and is passed to the client as is.
     */
    fun postTour(
        tourPostBody: TourPostBody?
    ) {
        // No Single from the client means no subscription and no callback.
        apiClient.postTour(tourPostBody)?.subscribeOn(Schedulers.newThread())?.observeOn(
            AndroidSchedulers.mainThread()
        )?.subscribe(object : SingleSubscriber<TourPostApiResponse>() {
            override fun onSuccess(t: TourPostApiResponse?) {
                if (t != null && !t.error) {
                    // With error false but no data or tour, neither onSuccess nor onError fires.
                    t.data?.tour?.let { guideDataResponseInterface.onSuccess(it) }
                } else {
                    // A null reply makes this message the string "null".
                    guideDataResponseInterface.onError(t?.message?.get(0).toString())
                }
            }

            override fun onError(error: Throwable?) {
                guideDataResponseInterface.onError(error?.message)
            }
        })
    }


}
