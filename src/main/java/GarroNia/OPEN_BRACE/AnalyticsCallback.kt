/*
 * Delivers the outcome of an analytics push: the parsed reply, or a message that may be null.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.PushClientApiResponse

/** Result of sending an analytics event. */
interface AnalyticsCallback {
    fun onSuccess(response: PushClientApiResponse)
    fun onError(message: String?)
}
