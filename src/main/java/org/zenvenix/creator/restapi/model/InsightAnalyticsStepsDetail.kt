package org.zenvenix.creator.restapi.model

/** One played step: its order, audio and title, and when it started and ended. */
data class InsightAnalyticsStepsDetail(
    var pageNo: Int,
    var audioName: String?,
    var imageName: String?,
    var eventStartTime: Long?,
    var eventEndTime: Long?
)
