package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.TourUnlockApiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.SingleSubscriber

internal class UnlockTourCallback(
    private val parent: UnlockTourOnSubscribe,
    private val subscriber: SingleSubscriber<in TourUnlockApiResponse>
) : Callback<TourUnlockApiResponse?> {
    override fun onResponse(call: Call<TourUnlockApiResponse?>, response: Response<TourUnlockApiResponse?>) {
        if (response.isSuccessful) {
            subscriber.onSuccess(response.body())
        } else {
            // A JSON error body is mapped onto TourUnlockApiResponse and delivered through onSuccess.
            val jsonResp = getResponse(parent.repository, response.errorBody())
            if (jsonResp != null) {
                subscriber.onSuccess(Gson().fromJson(jsonResp.toString(), TourUnlockApiResponse::class.java))
            } else {
                subscriber.onError(Throwable(getMessageFromResponse(parent.repository, response.errorBody())))
            }
        }
    }

    override fun onFailure(call: Call<TourUnlockApiResponse?>, t: Throwable) {
        subscriber.onError(t)
    }
}
