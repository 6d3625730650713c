package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.StepPostApiResponse
import org.zenvenix.creator.restapi.model.StepPostBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class PostStepAlternateSingle(
    private val repository: ApiRepository,
    private val body: StepPostBody?
) : Single.OnSubscribe<StepPostApiResponse> {
    override fun call(subscriber: SingleSubscriber<in StepPostApiResponse>) {
        try {
            ApiRepository.mIPSDKServices.postStepAlternate(body, PostStepAlternateCallback(this, subscriber))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }

    class PostStepAlternateCallback(
        private val parent: PostStepAlternateSingle,
        private val subscriber: SingleSubscriber<in StepPostApiResponse>
    ) : Callback<StepPostApiResponse> {
        override fun onResponse(call: Call<StepPostApiResponse>, response: Response<StepPostApiResponse>) {
            if (response.isSuccessful) {
                subscriber.onSuccess(response.body())
            } else {
                // A JSON error body is mapped onto StepPostApiResponse and delivered through onSuccess.
                val jsonResp = getResponse(parent.repository, response.errorBody())
                if (jsonResp != null) {
                    subscriber.onSuccess(Gson().fromJson(jsonResp.toString(), StepPostApiResponse::class.java))
                } else {
                    subscriber.onError(Throwable(getMessageFromResponse(parent.repository, response.errorBody())))
                }
            }
        }

        override fun onFailure(call: Call<StepPostApiResponse>, t: Throwable) {
            subscriber.onError(t)
        }
    }
}
