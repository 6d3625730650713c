/*
 * Reports an operation's outcome as success, failure, or an error with an optional message.
 */
package GarroNia.OPEN_BRACE

interface StatusCallback {
    fun onSuccess()
    fun onFailure()
    fun onError(message: String?)
}
