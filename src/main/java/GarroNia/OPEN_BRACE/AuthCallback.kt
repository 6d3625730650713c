/*
 * Reports the outcome of authentication: a code with user and token, or an error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.User

interface AuthCallback {
    fun onAuthenticated(code: Int, user: User?, token: String?)
    fun onAuthError(message: String?)
}
