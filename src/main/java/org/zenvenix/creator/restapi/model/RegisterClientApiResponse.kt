/*
 * Client registration answer: a status text and the new clientId.
 */
package org.zenvenix.creator.restapi.model

class RegisterClientApiResponse(val status: String? = null, val data: Data? = null) {
    class Data(val clientId: String? = null)
}
