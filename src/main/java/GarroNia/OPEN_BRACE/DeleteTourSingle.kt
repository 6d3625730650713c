package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.TourDeleteApiResponse
import org.zenvenix.creator.restapi.model.TourDeleteBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class DeleteTourSingle(
    private val repository: ApiRepository,
    private val body: TourDeleteBody?
) : Single.OnSubscribe<TourDeleteApiResponse> {
    override fun call(subscriber: SingleSubscriber<in TourDeleteApiResponse>) {
        try {
            ApiRepository.mIPSDKServices.deleteTour(body, DeleteTourCallback(this, subscriber))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }

    class DeleteTourCallback(
        private val parent: DeleteTourSingle,
        private val subscriber: SingleSubscriber<in TourDeleteApiResponse>
    ) : Callback<TourDeleteApiResponse> {
        override fun onResponse(call: Call<TourDeleteApiResponse>, response: Response<TourDeleteApiResponse>) {
            if (response.isSuccessful) {
                subscriber.onSuccess(response.body())
            } else {
                // A JSON error body is mapped onto TourDeleteApiResponse and delivered through onSuccess.
                val jsonResp = getResponse(parent.repository, response.errorBody())
                if (jsonResp != null) {
                    subscriber.onSuccess(Gson().fromJson(jsonResp.toString(), TourDeleteApiResponse::class.java))
                } else {
                    subscriber.onError(Throwable(getMessageFromResponse(parent.repository, response.errorBody())))
                }
            }
        }

        override fun onFailure(call: Call<TourDeleteApiResponse>, t: Throwable) {
            subscriber.onError(t)
        }
    }
}
