/*
 * Answer to a password reset request; only the shared error fields are read.
 */
package org.zenvenix.creator.restapi.model

class ForgotPasswordResponse : ApiResponse()
