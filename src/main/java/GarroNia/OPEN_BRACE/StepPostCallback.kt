package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.StepPostApiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.SingleSubscriber

/**
 * Result of creating or updating a step; the error message may be null.
 */
interface StepPostCallback {
    fun onSuccess(stepPostApiResponse: StepPostApiResponse)
    fun onError(message: String?)
}

class StepPostResponseCallback(val stepPostCall: StepPostCall<*>, val subscriber: SingleSubscriber<in StepPostApiResponse>) : Callback<StepPostApiResponse> {

    override fun onFailure(call: Call<StepPostApiResponse>, t: Throwable) {
        subscriber.onError(t)
    }

    override fun onResponse(call: Call<StepPostApiResponse>, response: Response<StepPostApiResponse>) {
        if (response.isSuccessful) {
            subscriber.onSuccess(response.body())
        } else {
            // A JSON error body is mapped onto StepPostApiResponse and delivered through onSuccess.
            val jsonObject = stepPostCall.apiRepository.getResponse(response.errorBody())
            if (jsonObject != null) {
                subscriber.onSuccess(Gson().fromJson(jsonObject.toString(), StepPostApiResponse::class.java))
            } else {
                subscriber.onError(Throwable(stepPostCall.apiRepository.getMessageFromResponse(response.errorBody())))
            }
        }
    }
}
