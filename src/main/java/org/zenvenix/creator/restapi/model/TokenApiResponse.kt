/*
 * Result of a token refresh; error is false unless the answer sets it.
 */
package org.zenvenix.creator.restapi.model

/** The new token pair of a refresh. */
class TokenApiResponse {
    @JvmField
    var error: Boolean = false
    @JvmField
    var data: Data? = null

    fun getError() = error

    fun getData() = data

    class Data {
        @JvmField
        var accesstoken: String? = null
        @JvmField
        var refreshtoken: String? = null

        fun getAccesstoken() = accesstoken

        fun getRefreshtoken() = refreshtoken
    }
}
