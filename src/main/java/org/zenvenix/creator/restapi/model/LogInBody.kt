/*
 * Email and password sign-in request; each field defaults to an empty string.
 */
package org.zenvenix.creator.restapi.model

data class LogInBody(var email_id: String = "", var password: String = "", var keep_login: String = "", var token: String = "")
