/*
 * Sends one guide search analytics body to the analytics push URL, doing the request on a new
 * thread and delivering the result on the main thread. Only a response whose status is exactly
 * "success" reaches onPushResponse. Any other status, including a null response, goes to onError
 * with that status, and a thrown error goes to onError with its message. setCallback has to come
 * first, or results are dropped.
 */
package org.zenvenix.creator.feature.guide

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.PushCallback
import android.content.Context
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/** Pushes a guide search analytics event; the callback hears "success" or the failure. */
class InsightAnalyticsForGuideSearchRepository(context: Context) {
    private val apiService: ApiRepository = ApiRepository.getInstance(context)
    private var callback: PushCallback? = null

    fun setCallback(pushCallback: PushCallback) {
        callback = pushCallback
    }

    fun pushInsightAnalytics(insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody) {
        // Because of the ?. chain, a null from pushAnalytics means nothing is sent and no callback
        // fires.
        apiService.pushAnalytics(Constants.analyticsPushUrl, insightAnalyticsPushClientBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<PushClientApiResponse?>() {
                override fun onSuccess(response: PushClientApiResponse?) {
                    if (response?.status == "success") callback?.onPushResponse(response) else callback?.onError(response?.status)
                }

                override fun onError(error: Throwable?) {
                    callback?.onError(error?.message)
                }
            })
    }
}
