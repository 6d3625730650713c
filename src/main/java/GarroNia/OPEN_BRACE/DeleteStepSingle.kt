package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.StepDeleteApiResponse
import org.zenvenix.creator.restapi.model.StepDeleteBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class DeleteStepSingle(
    private val repository: ApiRepository,
    private val body: StepDeleteBody?
) : Single.OnSubscribe<StepDeleteApiResponse> {
    override fun call(subscriber: SingleSubscriber<in StepDeleteApiResponse>) {
        try {
            ApiRepository.mIPSDKServices.deleteStep(body, DeleteStepCallback(this, subscriber))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }

    class DeleteStepCallback(
        private val parent: DeleteStepSingle,
        private val subscriber: SingleSubscriber<in StepDeleteApiResponse>
    ) : Callback<StepDeleteApiResponse> {
        override fun onResponse(call: Call<StepDeleteApiResponse>, response: Response<StepDeleteApiResponse>) {
            if (response.isSuccessful) {
                subscriber.onSuccess(response.body())
            } else {
                // A JSON error body is mapped onto StepDeleteApiResponse and delivered through onSuccess.
                val jsonResp = getResponse(parent.repository, response.errorBody())
                if (jsonResp != null) {
                    subscriber.onSuccess(Gson().fromJson(jsonResp.toString(), StepDeleteApiResponse::class.java))
                } else {
                    subscriber.onError(Throwable(getMessageFromResponse(parent.repository, response.errorBody())))
                }
            }
        }

        override fun onFailure(call: Call<StepDeleteApiResponse>, t: Throwable) {
            subscriber.onError(t)
        }
    }
}
