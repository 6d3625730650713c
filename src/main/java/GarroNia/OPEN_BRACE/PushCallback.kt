/*
 * Callback that receives either a push-client API response or an error message, which may be null.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.PushClientApiResponse

interface PushCallback {
    fun onPushResponse(pushClientApiResponse: PushClientApiResponse)
    fun onError(message: String?)
}
