/*
 * Receives the text-to-speech reply with its audio details, or an error.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.AudioFileApiResponse

/**
 * Result of text to speech; the error message may be null.
 */
interface AudioFileCallback {
    fun onSuccess(body: AudioFileApiResponse)
    fun onError(message: String?)
}
