/*
 * Sends an insight-analytics body to a fixed push endpoint through ApiRepository and reports the
 * outcome to the PushClientCallback set beforehand. The request is subscribed on a new thread, and
 * its result is delivered on the Android main thread, where the callback runs. A push counts as
 * successful only when the response status equals "success". Any other status is passed to onError
 * as text, and transport failures reach onError as the full stack trace string.
 */
package org.zenvenix.creator.feature

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.PushClientCallback
import android.content.Context
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal class InsightAnalyticsForGuidePlayRepository(context: Context) {
    private val apiService: ApiRepository = ApiRepository.getInstance(context)
    /**
     * Must be set through setInsightAnalyticsForGuidePlayResponseInterface before a push completes, or the callback access
     * throws on the main thread.
     */
    private lateinit var insightAnalyticsForGuidePlayResponseInterface: PushClientCallback

    fun setInsightAnalyticsForGuidePlayResponseInterface(mInsightAnalyticsForGuidePlayResponseInterface: PushClientCallback) {
        insightAnalyticsForGuidePlayResponseInterface = mInsightAnalyticsForGuidePlayResponseInterface
    }

    internal fun pushInsightAnalytics(insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody) {
        // When pushAnalytics returns null, the safe calls skip the subscription, so no request
        // runs and no callback fires.
        apiService.pushAnalytics("https://v3-analytics.analytics-vendor.example/event/v1/push/", insightAnalyticsPushClientBody)?.subscribeOn(
            Schedulers.newThread()
        )
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<PushClientApiResponse?>() {
                override fun onSuccess(pushClientApiResponse: PushClientApiResponse?) {
                    // A null response makes the status null, so onError receives the text "null".
                    if (pushClientApiResponse?.status == "success") {
                        insightAnalyticsForGuidePlayResponseInterface.onSuccess(pushClientApiResponse)
                    } else
                        insightAnalyticsForGuidePlayResponseInterface.onError(pushClientApiResponse?.status.toString())
                }

                override fun onError(error: Throwable?) {
                    insightAnalyticsForGuidePlayResponseInterface.onError(error?.stackTraceToString())
                }
            })
    }
}
