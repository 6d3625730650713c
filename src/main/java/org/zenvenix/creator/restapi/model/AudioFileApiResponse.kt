/*
 * Answer carrying a spoken-text clip under data, beside the shared error fields.
 */
package org.zenvenix.creator.restapi.model

class AudioFileApiResponse(val data: Data? = null) : ApiResponse() {
    /** audio: the spoken text as a Base64 mp3 clip. */
    class Data(val audio: String? = null)
}
