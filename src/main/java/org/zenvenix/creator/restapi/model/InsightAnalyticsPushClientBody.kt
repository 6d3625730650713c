/*
 * Body of one analytics push: the client's id, a batch of events and their signature.
 */
package org.zenvenix.creator.restapi.model

/** payload: the events; signature: md5(md5(payload JSON) + client secret). */
class InsightAnalyticsPushClientBody {
    var appClientId: String? = null
    var payload: MutableList<InsightAnalyticsPayload?>? = null
    var signature: String? = null
    var eventChainId: String = ""
}
