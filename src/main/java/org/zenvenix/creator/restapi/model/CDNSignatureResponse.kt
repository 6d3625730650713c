/*
 * Answer carrying a CDN signature under data, beside the shared error fields.
 */
package org.zenvenix.creator.restapi.model

class CDNSignatureResponse(val data: Data? = null) : ApiResponse() {
    class Data(val cdnSignature: String? = null)
}
