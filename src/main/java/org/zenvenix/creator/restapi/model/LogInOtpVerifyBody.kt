package org.zenvenix.creator.restapi.model

/** token: the one handed back with code 1015; otp: the code the user received. */
data class LogInOtpVerifyBody(var email_id: String = "", var token: String? = null, var otp: String = "")
