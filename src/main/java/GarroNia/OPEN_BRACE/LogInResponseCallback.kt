/*
 * Listener that receives a login response on success, or a nullable error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.LogInResponse

interface LogInResponseCallback {
    fun onLogInSuccess(logInResponse: LogInResponse)
    fun onError(message: String?)
}
