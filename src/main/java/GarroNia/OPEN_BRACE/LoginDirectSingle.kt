package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.LogInBody
import org.zenvenix.creator.restapi.model.LogInResponse
import retrofit2.Call
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class LoginDirectSingle(
    private val body: LogInBody?
) : Single.OnSubscribe<LogInResponse> {
    override fun call(subscriber: SingleSubscriber<in LogInResponse>) {
        try {
            ApiRepository.mIPSDKServices.loginDirect(body, object : ApiReplyCallback<LogInResponse>(ApiRepository.instance, subscriber, LogInResponse::class.java) {
                override fun onFailure(call: Call<LogInResponse>, t: Throwable) {
                    Timber.e("loginDirect API Response Failure ==>> " + t.message)
                    super.onFailure(call, t)
                }
            })
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }
}
