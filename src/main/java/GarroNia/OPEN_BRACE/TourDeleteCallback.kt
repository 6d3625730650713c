/*
 * Declares a tour-deletion listener, then a Retrofit callback that passes tour preview results to
 * an Rx subscriber. A success passes the body. An error body that apiRepository parses to a
 * non-null JSON value is mapped by Gson to TourApiResponse and still delivered as success.
 * Otherwise the message extracted from the error body is raised as an error.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.TourApiResponse
import org.zenvenix.creator.restapi.model.TourDeleteApiResponse
import org.zenvenix.creator.restapi.model.TourPostTour
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.SingleSubscriber

interface TourDeleteCallback {
    fun onTourDeleted(tourDeleteApiResponse: TourDeleteApiResponse, tourPostTour: TourPostTour)
    fun onError(message: String?)
}

/**
 * subscriber is nullable, but every path dereferences it with !!, so it must be non-null before
 * Retrofit calls back, or a NullPointerException is thrown.
 */
class TourPreviewCallback(val tourPreviewCall: TourPreviewCall<*>, val subscriber: SingleSubscriber<in TourApiResponse>?) : Callback<TourApiResponse> {
    override fun onFailure(call: Call<TourApiResponse>, t: Throwable) {
        subscriber!!.onError(t)
    }

    override fun onResponse(call: Call<TourApiResponse>, response: Response<TourApiResponse>) {
        if (response.isSuccessful) {
            subscriber!!.onSuccess(response.body())
        } else {
            assert(response.errorBody() != null)
            val jsonObject = tourPreviewCall.apiRepository.getResponse(response.errorBody())
            if (jsonObject != null) {
                val tourApiResponse = Gson().fromJson<TourApiResponse>(jsonObject.toString(), TourApiResponse::class.java)
                subscriber!!.onSuccess(tourApiResponse)
            } else {
                subscriber!!.onError(Throwable(tourPreviewCall.apiRepository.getMessageFromResponse(response.errorBody())))
            }
        }
    }
}
