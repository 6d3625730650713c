/*
 * Fetches a tour preview by id through the shared ApiRepository on a new thread and delivers the
 * result on the main thread. It reports to a TourLoadCallback that must be set beforehand with
 * setResponseInterface, because the field is lateinit.
 */
package org.zenvenix.creator.feature.steplist

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.TourLoadCallback
import android.content.Context
import org.zenvenix.creator.restapi.model.TourApiResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class StepListRepository(context: Context) {

    private val api = ApiRepository.getInstance(context)
    private lateinit var stepListResponseInterface: TourLoadCallback

    fun setResponseInterface(stepListResponseInterface: TourLoadCallback) {
        this.stepListResponseInterface = stepListResponseInterface
    }

    fun loadTour(tourId: String) {
        api.getTourPreview(tourId)?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<TourApiResponse?>() {
                override fun onSuccess(value: TourApiResponse?) {
                    if (value != null && !value.error) {
                        val tour = value.data?.tour

                        // A successful response whose data or tour is null triggers no callback at
                        // all.
                        tour?.let { stepListResponseInterface.onTourLoaded(it) }
                    } else {
                        // A failed response carrying code 1007 is routed to onComplete rather than
                        // onError.
                        if (value?.code == 1007) {
                            stepListResponseInterface.onComplete()
                        } else
                            stepListResponseInterface.onError(value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    // Unlike the delete and order repositories, only the throwable's message is
                    // passed, and that message may be null.
                    stepListResponseInterface.onError(error?.message)
                }
            })
    }
}
