/*
 * Analytics push answer: a status text and a message; not an ApiResponse.
 */
package org.zenvenix.creator.restapi.model

class PushClientApiResponse(val status: String? = null, val data: Data? = null) {
    class Data(val message: String? = null)
}
