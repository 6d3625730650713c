/*
 * Listener that gets a parsed forgot-password response on success, or a nullable error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.ForgotPasswordResponse

interface ForgotPasswordCallback {
    fun onForgotPasswordSuccess(forgotPasswordResponse: ForgotPasswordResponse)
    fun onError(message: String?)
}
