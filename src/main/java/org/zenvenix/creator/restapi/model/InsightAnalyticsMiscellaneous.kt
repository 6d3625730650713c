/*
 * Holds the detail part of one analytics event, nested as miscellaneous in an
 * InsightAnalyticsPayload. Only playInstanceId and stepsDetails can be read back. The other fields
 * are private with setters only, so code can fill them but never reads them.
 */
package org.zenvenix.creator.restapi.model

/** What an event tells beyond its type: the guide played, the search made, the steps seen. */
class InsightAnalyticsMiscellaneous {
    var playInstanceId: String? = null
    var stepsDetails: ArrayList<InsightAnalyticsStepsDetail>? = null
    private var source: String? = null
    private var guideId: String? = null
    private var type: String? = null
    private var displayName: String? = null
    private var uniqueUserId: String? = null
    /**
     * Times and counts stay 0 until a setter runs, so an event sent without them carries 0 rather
     * than null.
     */
    private var eventStartTime: Long = 0
    private var eventEndTime: Long = 0
    private var url: String? = null
    private var searchKeyword: String? = null
    private var resultsReturned: Int = 0
    private var searchResultClicked: Boolean = false
    private var triggerSource: String? = null
    /**
     * guideComplete and guideOpen are Int, unlike searchResultClicked, so each defaults to 0.
     */
    private var guideComplete: Int = 0
    private var guideOpen: Int = 0

    fun setSource(value: String?) { source = value }
    fun setGuideId(value: String?) { guideId = value }
    fun setType(value: String?) { type = value }
    fun setDisplayName(value: String?) { displayName = value }
    fun setUniqueUserId(value: String?) { uniqueUserId = value }
    fun setEventStartTime(value: Long) { eventStartTime = value }
    fun setEventEndTime(value: Long) { eventEndTime = value }
    fun setUrl(value: String?) { url = value }
    fun setSearchKeyword(value: String?) { searchKeyword = value }
    fun setResultsReturned(value: Int) { resultsReturned = value }
    fun setSearchResultClicked(value: Boolean) { searchResultClicked = value }
    fun setTriggerSource(value: String?) { triggerSource = value }
    fun setGuideComplete(value: Int) { guideComplete = value }
    fun setGuideOpen(value: Int) { guideOpen = value }
}
