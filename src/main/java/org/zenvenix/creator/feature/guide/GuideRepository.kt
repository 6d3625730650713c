/*
 * Fetches guide pages through ApiRepository on a new thread and calls the TourListListener on the
 * main thread. Each answer becomes exactly one of four calls: tours loaded, no results, session
 * expired or error. The subscription field ties consecutive fetchGuides calls together, so only
 * the latest request can reach the listener.
 */
package org.zenvenix.creator.feature.guide

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.TourListListener
import android.content.Context
import org.zenvenix.creator.restapi.model.GuideRequestData
import org.zenvenix.creator.restapi.model.TourListApiObject
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Loads a page of guides (a category's guides or a search) for the listener set through setCallback.
 */
class GuideRepository(context: Context) {

    private val apiService: ApiRepository = ApiRepository.getInstance(context)
    private lateinit var tourListListener: TourListListener
    /**
     * Held only so the next fetchGuides can unsubscribe it. It is null before the first request,
     * or when the API returns no Single.
     */
    private var subscription: Subscription? = null

    fun setCallback(tourListListener: TourListListener) {
        this.tourListListener = tourListListener
    }

    /** A new request replaces the one still loading, whose answer is then dropped. */
    fun fetchGuides(guideRequestData: GuideRequestData) {
        subscription?.unsubscribe()
        subscription = apiService.getTours(guideRequestData)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<TourListApiObject>() {
                override fun onSuccess(value: TourListApiObject?) {
                    if (value != null && !value.error) {
                        val tours = value.data?.tours
                        // A successful answer without a tours list counts as no results, while an
                        // empty list still goes to onTourListLoaded.
                        if (tours != null) tourListListener.onTourListLoaded(tours) else tourListListener.onNoResults()
                    } else if (value?.code == 1007)
                        tourListListener.onSessionExpired()
                    else
                        tourListListener.onError(value?.message?.get(0).toString())
                }

                // Network or parsing failures land here and are reported as errors, never as an
                // expired session.
                override fun onError(error: Throwable?) {
                    tourListListener.onError(error?.message)
                }
            })
    }
}
