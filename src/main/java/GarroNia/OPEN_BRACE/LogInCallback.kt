/*
 * Declares a login result listener and a Retrofit callback that forwards login HTTP results to an
 * Rx single subscriber. A successful response passes its body on. An error body that getResponse
 * turns into a non-null value is parsed by Gson into LogInResponse and still delivered through
 * onSuccess, so callers must inspect its fields. Otherwise the extracted message becomes an error.
 * Transport failures are logged and passed through unchanged.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.LogInResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.SingleSubscriber
import timber.log.Timber

interface LogInCallback {
    fun onLogInSuccess(logInResponse: LogInResponse)
    fun onError(message: String?)
}

class LogInSingleCallback(
        private val single: LogInSingle,
        private val subscriber: SingleSubscriber<in LogInResponse>
) : Callback<LogInResponse> {
    override fun onResponse(
            call: Call<LogInResponse>,
            response: Response<LogInResponse>
    ) {
        if (response.isSuccessful) {
            val logInResponse = response.body()
            // Retrofit's body() can be null, and that null is passed to the subscriber as is.
            subscriber.onSuccess(logInResponse)
        } else {
            // assert only checks when JVM assertions are enabled; otherwise execution continues.
            assert(response.errorBody() != null)
            val error = getResponse(single.api, response.errorBody())
            if (error != null) {
                val logInResponseError = Gson().fromJson(
                        error.toString(),
                        LogInResponse::class.java
                )
                subscriber.onSuccess(logInResponseError)
            } else {
                subscriber.onError(Throwable(getMessageFromResponse(single.api, response.errorBody())))
            }
        }
    }

    override fun onFailure(call: Call<LogInResponse>, t: Throwable) {
        Timber.e("logInBody API Response Failure ==>> " + t.message)
        subscriber.onError(t)
    }
}
