/*
 * One analytics event: user, organization and app codes, the event type, its time as text, the
 * screen size and the event's details in miscellaneous. url is private and has only a setter.
 */
package org.zenvenix.creator.restapi.model

class InsightAnalyticsPayload {
    var userId: String? = null
    var orgId: String? = null
    var appCode: String? = null
    var entityCode: String? = null
    var clientCode: String? = null
    var roleId: String? = null
    var eventTime: String? = null
    var eventType: String? = null
    var userAgent: String? = null
    var screenSize: ScreenSize? = null
    var miscellaneous: InsightAnalyticsMiscellaneous? = null
    private var url: String? = null

    fun setUrl(url: String?) {
        this.url = url
    }
}
