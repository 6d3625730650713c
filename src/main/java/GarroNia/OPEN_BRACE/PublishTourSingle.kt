package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.TourPublishApiResponse
import org.zenvenix.creator.restapi.model.TourPublishBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class PublishTourSingle(
    private val repository: ApiRepository,
    private val body: TourPublishBody?
) : Single.OnSubscribe<TourPublishApiResponse> {
    override fun call(subscriber: SingleSubscriber<in TourPublishApiResponse>) {
        try {
            ApiRepository.mIPSDKServices.publishTour(body, PublishTourCallback(this, subscriber))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }

    class PublishTourCallback(
        private val parent: PublishTourSingle,
        private val subscriber: SingleSubscriber<in TourPublishApiResponse>
    ) : Callback<TourPublishApiResponse> {
        override fun onResponse(call: Call<TourPublishApiResponse>, response: Response<TourPublishApiResponse>) {
            if (response.isSuccessful) {
                subscriber.onSuccess(response.body())
            } else {
                // A JSON error body is mapped onto TourPublishApiResponse and delivered through onSuccess.
                val jsonResp = getResponse(parent.repository, response.errorBody())
                if (jsonResp != null) {
                    subscriber.onSuccess(Gson().fromJson(jsonResp.toString(), TourPublishApiResponse::class.java))
                } else {
                    subscriber.onError(Throwable(getMessageFromResponse(parent.repository, response.errorBody())))
                }
            }
        }

        override fun onFailure(call: Call<TourPublishApiResponse>, t: Throwable) {
            subscriber.onError(t)
        }
    }
}
