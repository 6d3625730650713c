/*
 * Receives the applications as a mutable list, or an error; onFinished does nothing unless
 * overridden.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.ApplicationData

/**
 * Result of the application list; onFinished: the session expired (code 1007).
 */
interface ApplicationDataCallback {
    fun onSuccess(list: MutableList<ApplicationData>)
    fun onError(message: String?)
    fun onFinished() {}
}
