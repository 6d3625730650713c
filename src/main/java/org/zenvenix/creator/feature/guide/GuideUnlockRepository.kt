/*
 * Sends the unlock body through ApiRepository and fans each answer out to two optional listeners,
 * either or both of which may be set. The request runs on a new thread, and the listeners run on
 * the main thread, resultListener always first. Success and failure both reach the same pair of
 * listeners.
 */
package org.zenvenix.creator.feature.guide

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.TourApiResultListener
import GarroNia.OPEN_BRACE.TourListListener
import android.content.Context
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourUnlockApiResponse
import org.zenvenix.creator.restapi.model.TourUnlockBody
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Locks or unlocks a guide. The result goes to the listener set through setCallback or setListener;
 * isPublishCall is handed back so the caller can chain the publish.
 */
class GuideUnlockRepository(context: Context) {

    private val apiService: ApiRepository = ApiRepository.getInstance(context)
    /**
     * Both listeners are nullable, so with neither one set the request is still sent and its
     * answer is dropped.
     */
    private var resultListener: TourApiResultListener? = null
    private var tourListListener: TourListListener? = null

    fun setCallback(resultListener: TourApiResultListener) {
        this.resultListener = resultListener
    }

    fun setListener(tourListListener: TourListListener) {
        this.tourListListener = tourListListener
    }

    fun unlockTour(tourPostTour: TourPostTour, tourUnlockBody: TourUnlockBody, isPublishCall: Boolean) {
        apiService.unlockTour(tourUnlockBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<TourUnlockApiResponse>() {
                override fun onSuccess(value: TourUnlockApiResponse?) {
                    if (value != null && !value.error) {
                        // tourPostTour and isPublishCall are captured from the call, not read from
                        // the answer, so they come back exactly as passed.
                        resultListener?.onUnlockResult(value, tourPostTour, isPublishCall)
                        tourListListener?.onTourUnlocked(value, tourPostTour, isPublishCall)
                    } else
                        onError(Throwable(value?.message?.firstOrNull().toString()))
                }

                override fun onError(error: Throwable?) {
                    resultListener?.onError(error?.message)
                    tourListListener?.onError(error?.message)
                }
            })
    }
}
