package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.VideoUploadResponse

/**
 * Video upload result. The response and the error message may be null.
 */
interface VideoUploadCallback {
    fun onVideoUploaded(videoUploadResponse: VideoUploadResponse?)
    fun onError(message: String?)
}
