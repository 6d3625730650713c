package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.LogInBody
import org.zenvenix.creator.restapi.model.LogInResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class LoginDirectSingle(
    private val body: LogInBody?
) : Single.OnSubscribe<LogInResponse> {
    override fun call(subscriber: SingleSubscriber<in LogInResponse>) {
        try {
            ApiRepository.mIPSDKServices.loginDirect(body, LoginDirectCallback(subscriber))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }

    class LoginDirectCallback(private val subscriber: SingleSubscriber<in LogInResponse>) : Callback<LogInResponse> {
        override fun onResponse(call: Call<LogInResponse>, response: Response<LogInResponse>) {
            if (response.isSuccessful) {
                subscriber.onSuccess(response.body())
            } else {
                // A JSON error body is mapped onto LogInResponse and delivered through onSuccess.
                val jsonResp = getResponse(ApiRepository.instance, response.errorBody())
                if (jsonResp != null) {
                    subscriber.onSuccess(Gson().fromJson(jsonResp.toString(), LogInResponse::class.java))
                } else {
                    subscriber.onError(Throwable(getMessageFromResponse(ApiRepository.instance, response.errorBody())))
                }
            }
        }

        override fun onFailure(call: Call<LogInResponse>, t: Throwable) {
            Timber.e("loginDirect API Response Failure ==>> " + t.message)
            subscriber.onError(t)
        }
    }
}
