/*
 * Answer with a status text and a client secret; unlike the others, it does not extend
 * ApiResponse.
 */
package org.zenvenix.creator.restapi.model

class ClientSecretApiResponse(val status: String? = null, val data: Data? = null) {
    class Data(val clientSecret: String? = null)
}
