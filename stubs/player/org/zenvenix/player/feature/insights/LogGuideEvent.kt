// Stand-in for the player SDK's insight logger (the real SDK can't be had): search events are built by
// the app's InsightAnalyticsManager and pushed through its InsightAnalyticsForGuideSearchRepository.
package org.zenvenix.player.feature.insights

import GarroNia.OPEN_BRACE.InsightAnalyticsManager
import android.app.Activity
import org.zenvenix.creator.feature.guide.InsightAnalyticsForGuideSearchRepository
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.util.AppSessionManager

class LogGuideEvent(private val activity: Activity) {
    private val events = ArrayList<InsightAnalyticsPushClientBody>()
    private var lastEventTime = System.currentTimeMillis()

    fun collectSearchEvent(searchText: String, resultCount: String, isClicked: Boolean, userKey: String?) {
        val now = System.currentTimeMillis()
        val session = AppSessionManager(activity)
        InsightAnalyticsManager.getOrCreateInstance()?.createSearchPushBody(
            session, activity, searchText, resultCount.toIntOrNull() ?: 0, isClicked, userKey,
            session.applicationId, lastEventTime, now, "mi_search"
        )?.let { events.add(it) }
        lastEventTime = now
    }

    fun pushSearchInsights() {
        val repository = InsightAnalyticsForGuideSearchRepository(activity)
        events.forEach { repository.pushInsightAnalytics(it) }
        events.clear()
    }
}
