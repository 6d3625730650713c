package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.StepUpdateOrderApiResponse
import org.zenvenix.creator.restapi.model.StepUpdateOrderBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class UpdateStepOrderSingle(
    private val repository: ApiRepository,
    private val body: StepUpdateOrderBody?
) : Single.OnSubscribe<StepUpdateOrderApiResponse> {
    override fun call(subscriber: SingleSubscriber<in StepUpdateOrderApiResponse>) {
        try {
            ApiRepository.mIPSDKServices.updateStepOrder(body, UpdateStepOrderCallback(this, subscriber))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }

    class UpdateStepOrderCallback(
        private val parent: UpdateStepOrderSingle,
        private val subscriber: SingleSubscriber<in StepUpdateOrderApiResponse>
    ) : Callback<StepUpdateOrderApiResponse> {
        override fun onResponse(call: Call<StepUpdateOrderApiResponse>, response: Response<StepUpdateOrderApiResponse>) {
            if (response.isSuccessful) {
                subscriber.onSuccess(response.body())
            } else {
                // A JSON error body is mapped onto StepUpdateOrderApiResponse and delivered through onSuccess.
                val jsonResp = getResponse(parent.repository, response.errorBody())
                if (jsonResp != null) {
                    subscriber.onSuccess(Gson().fromJson(jsonResp.toString(), StepUpdateOrderApiResponse::class.java))
                } else {
                    subscriber.onError(Throwable(getMessageFromResponse(parent.repository, response.errorBody())))
                }
            }
        }

        override fun onFailure(call: Call<StepUpdateOrderApiResponse>, t: Throwable) {
            subscriber.onError(t)
        }
    }
}
