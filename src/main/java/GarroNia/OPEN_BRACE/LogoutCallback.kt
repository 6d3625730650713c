/*
 * Reports the logout request's result to the subscriber from LogoutSingle as one RxJava signal. A
 * 2xx body goes straight to onSuccess. An error body that getResponse returns non-null is re-read
 * by Gson as a LogoutResponse and also passed to onSuccess; otherwise onError carries the text
 * from getMessageFromResponse. Network failures go to onError.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson

import org.zenvenix.creator.restapi.model.LogoutResponse
import org.zenvenix.creator.util.CommonUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import rx.SingleSubscriber

import timber.log.Timber

class LogoutCallback(
    private val single: LogoutSingle,
    private val subscriber: SingleSubscriber<in LogoutResponse>
) : Callback<LogoutResponse> {
    override fun onResponse(
        call: Call<LogoutResponse>,
        response: Response<LogoutResponse>
    ) {
        if (response.isSuccessful) {
            val logoutResponse = response.body()
            subscriber.onSuccess(logoutResponse)
        } else {
            assert(response.errorBody() != null)
            val error = getResponse(single.api, response.errorBody())
            if (error != null) {
                val logoutResponseError = Gson().fromJson(
                    error.toString(),
                    LogoutResponse::class.java
                )
                subscriber.onSuccess(logoutResponseError)
            } else {
                subscriber.onError(Throwable(getMessageFromResponse(single.api, response.errorBody())))
            }
        }
    }

    override fun onFailure(call: Call<LogoutResponse>, t: Throwable) {
        // The failure is logged only when CommonUtil.debugLogging is set, but onError is called
        // either way.
        if (CommonUtil.debugLogging) {
            Timber.e("logInBody API Response Failure ==>> " + t.message)
        }
        subscriber.onError(t)
    }
}
