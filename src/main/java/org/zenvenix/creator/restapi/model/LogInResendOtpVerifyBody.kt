/*
 * Request to send the login code again for the given token.
 */
package org.zenvenix.creator.restapi.model

data class LogInResendOtpVerifyBody(var email_id: String = "", var token: String? = null)
