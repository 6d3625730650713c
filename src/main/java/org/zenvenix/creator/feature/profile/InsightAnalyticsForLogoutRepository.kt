/*
 * Sends the logout analytics body to the analytics push URL on a new thread and reports back on
 * the main thread. Only a status of exactly "success" reaches onSuccess. Any other status,
 * including a null response, goes to onError with that status, and a thrown error goes to onError
 * with its message. Without a callback set, results are dropped.
 */
package org.zenvenix.creator.feature.profile

import GarroNia.OPEN_BRACE.AnalyticsCallback
import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.Constants
import android.content.Context
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/** Pushes the logout analytics event; the callback hears "success" or the failure. */
class InsightAnalyticsForLogoutRepository(context: Context) {
    private val apiService: ApiRepository = ApiRepository.getInstance(context)
    private var callback: AnalyticsCallback? = null

    fun setCallback(analyticsCallback: AnalyticsCallback) {
        callback = analyticsCallback
    }

    fun send(insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody) {
        // Because of the ?. chain, a null from pushAnalytics means nothing is sent and the
        // callback never hears back.
        apiService.pushAnalytics(Constants.analyticsPushUrl, insightAnalyticsPushClientBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<PushClientApiResponse?>() {
                override fun onSuccess(response: PushClientApiResponse?) {
                    if (response?.status == "success") callback?.onSuccess(response) else callback?.onError(response?.status)
                }

                override fun onError(error: Throwable?) {
                    callback?.onError(error?.message)
                }
            })
    }
}
