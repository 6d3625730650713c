package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.PushClientApiResponse

/**
 * Result of pushing an insight analytics event; the error message may be null.
 */
interface PushClientCallback {
    fun onSuccess(pushClientApiResponse: PushClientApiResponse)
    fun onError(message: String?)
}
