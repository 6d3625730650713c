/*
 * Turns the Retrofit outcome of the OTP resend into a single signal on the subscriber. Transport
 * failures become errors; an HTTP error whose body ApiRepository.getResponse can parse is re-read
 * with Gson as a LogInResponse and delivered as success, otherwise the text from
 * getMessageFromResponse becomes the error.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.LogInResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.SingleSubscriber
import timber.log.Timber

class LogInResendOtpCallback(val logInResendOtpCall: LogInResendOtpCall<*>, val subscriber: SingleSubscriber<in LogInResponse>) : Callback<LogInResponse> {
    override fun onFailure(call: Call<LogInResponse>, t: Throwable) {
        Timber.e("Resend Verify Otp API Response Failure ==>> " + t.message)
        subscriber.onError(t)
    }

    override fun onResponse(call: Call<LogInResponse>, response: Response<LogInResponse>) {
        if (response.isSuccessful) {
            // Retrofit's body() may be null even on success, and it is passed on as is.
            subscriber.onSuccess(response.body())
        } else {
            assert(response.errorBody() != null)
            val jsonObject = logInResendOtpCall.apiRepository.getResponse(response.errorBody())
            if (jsonObject != null) {
                val logInResendOtpResponse = Gson().fromJson<LogInResponse>(jsonObject.toString(), LogInResponse::class.java)
                subscriber.onSuccess(logInResendOtpResponse)
            } else {
                subscriber.onError(Throwable(logInResendOtpCall.apiRepository.getMessageFromResponse(response.errorBody())))
            }
        }
    }
}
