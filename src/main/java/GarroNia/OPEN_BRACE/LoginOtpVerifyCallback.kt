/*
 * Converts the OTP-verification Retrofit result into one RxJava signal for the subscriber from
 * LoginOtpVerifySingle. A 2xx body and an error body that getResponse returns non-null both arrive
 * through onSuccess as LogInResponse objects. Only an unreadable error body or a transport failure
 * reaches onError.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson

import org.zenvenix.creator.restapi.model.LogInResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import rx.SingleSubscriber

import timber.log.Timber

class LoginOtpVerifyCallback(
    private val single: LoginOtpVerifySingle,
    private val subscriber: SingleSubscriber<in LogInResponse>
) : Callback<LogInResponse> {
    override fun onResponse(
        call: Call<LogInResponse>,
        response: Response<LogInResponse>
    ) {
        if (response.isSuccessful) {
            val logInResponse = response.body()
            subscriber.onSuccess(logInResponse)
        } else {
            assert(response.errorBody() != null)
            val error = getResponse(single.api, response.errorBody())
            if (error != null) {
                val logInResponseError = Gson().fromJson(
                    error.toString(),
                    LogInResponse::class.java
                )
                // The parsed error has the same type as a real login result, so callers must tell
                // the two apart from its contents.
                subscriber.onSuccess(logInResponseError)
            } else {
                subscriber.onError(Throwable(getMessageFromResponse(single.api, response.errorBody())))
            }
        }
    }

    override fun onFailure(call: Call<LogInResponse>, t: Throwable) {
        Timber.e("Verify Otp API Response Failure ==>> " + t.message)
        subscriber.onError(t)
    }
}
