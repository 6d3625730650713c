/*
 * Sends an edited tour to the server and hands the updated tour to the registered callback. The
 * callback must be set before editTour's reply arrives, because the lateinit field is read then.
 * The request runs on a new thread and both result paths are delivered on the Android main thread.
 */
package org.zenvenix.creator.feature.postGuide

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.GuideEditCallback

import android.content.Context

import org.zenvenix.creator.restapi.model.TourEditBody
import org.zenvenix.creator.restapi.model.TourPostApiResponse

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class GuideEditRepository(context: Context) {

    private val apiClient = ApiRepository.getInstance(context)
    /**
     * Read on every result; it throws if setResponseInterface was never called.
     */
    private lateinit var guideEditResponseInterface: GuideEditCallback

    fun setResponseInterface(mGuideEditResponseInterface: GuideEditCallback) {
        guideEditResponseInterface = mGuideEditResponseInterface
    }

    fun editTour(
        tourEditBody: TourEditBody
    ) {
        // If the client yields no Single, the edit is not subscribed and no callback is invoked.
        apiClient.editTour(tourEditBody)?.subscribeOn(Schedulers.newThread())?.observeOn(
            AndroidSchedulers.mainThread()
        )?.subscribe(object : SingleSubscriber<TourPostApiResponse>() {
            override fun onSuccess(t: TourPostApiResponse?) {
                if (t != null && !t.error) {
                    // Only a present data.tour is delivered; a successful reply without one
                    // produces no callback at all.
                    t.data?.tour?.let { guideEditResponseInterface.onSuccess(it) }
                } else {
                    guideEditResponseInterface.onError(t?.message?.get(0).toString())
                }
            }

            override fun onError(error: Throwable?) {
                guideEditResponseInterface.onError(error?.message)
            }
        })
    }


}
