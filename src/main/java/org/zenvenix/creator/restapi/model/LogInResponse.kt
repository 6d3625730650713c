/*
 * Login answer: the common ApiResponse fields plus Data, whose token and user may each be null.
 */
package org.zenvenix.creator.restapi.model

class LogInResponse(val data: Data? = null) : ApiResponse() {
    /** token: the dual authentication token (code 1015); user: the signed-in user. */
    class Data(val token: String? = null, val user: User? = null)
}
