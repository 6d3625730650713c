package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.ForgotPasswordResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class ForgotPasswordSingle(
    private val repository: ApiRepository,
    private val email: String?
) : Single.OnSubscribe<ForgotPasswordResponse> {
    override fun call(subscriber: SingleSubscriber<in ForgotPasswordResponse>) {
        try {
            ApiRepository.mIPSDKServices.forgotPassword(email, ForgotPasswordCallback(this, subscriber))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }

    class ForgotPasswordCallback(
        private val parent: ForgotPasswordSingle,
        private val subscriber: SingleSubscriber<in ForgotPasswordResponse>
    ) : Callback<ForgotPasswordResponse> {
        override fun onResponse(call: Call<ForgotPasswordResponse>, response: Response<ForgotPasswordResponse>) {
            if (response.isSuccessful) {
                subscriber.onSuccess(response.body())
            } else {
                // A JSON error body is mapped onto ForgotPasswordResponse and delivered through onSuccess.
                val jsonResp = getResponse(parent.repository, response.errorBody())
                if (jsonResp != null) {
                    subscriber.onSuccess(Gson().fromJson(jsonResp.toString(), ForgotPasswordResponse::class.java))
                } else {
                    subscriber.onError(Throwable(getMessageFromResponse(parent.repository, response.errorBody())))
                }
            }
        }

        override fun onFailure(call: Call<ForgotPasswordResponse>, t: Throwable) {
            subscriber.onError(t)
        }
    }
}
