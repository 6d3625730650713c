/*
 * Completes the tour post Single: TourPostResponseCallback forwards transport failures as errors
 * and successful bodies as results, and for an HTTP error parses the body via
 * ApiRepository.getResponse into a TourPostApiResponse delivered as success, falling back to an
 * error carrying getMessageFromResponse's text. TourPostCallback is a separate listener shape that
 * receives a TourPostTour.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.TourPostApiResponse
import org.zenvenix.creator.restapi.model.TourPostTour
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.SingleSubscriber

class TourPostResponseCallback(val tourPostCall: TourPostCall<*>, val subscriber: SingleSubscriber<in TourPostApiResponse>?) : Callback<TourPostApiResponse> {

    override fun onFailure(call: Call<TourPostApiResponse>, t: Throwable) {
        // The subscriber is declared nullable but dereferenced with !!, so a null one throws here.
        subscriber!!.onError(t)
    }

    override fun onResponse(call: Call<TourPostApiResponse>, response: Response<TourPostApiResponse>) {
        if (response.isSuccessful) {
            subscriber!!.onSuccess(response.body())
        } else {
            assert(response.errorBody() != null)
            val jsonObject = tourPostCall.apiRepository.getResponse(response.errorBody())
            if (jsonObject != null) {
                val tourApiResponse = Gson().fromJson<TourPostApiResponse>(jsonObject.toString(), TourPostApiResponse::class.java)
                subscriber!!.onSuccess(tourApiResponse)
            } else {
                subscriber!!.onError(Throwable(tourPostCall.apiRepository.getMessageFromResponse(response.errorBody())))
            }
        }
    }
}

/**
 * Result of creating or editing a guide; the error message may be null.
 */
interface TourPostCallback {
    fun onSuccess(tourPostTour: TourPostTour)
    fun onError(message: String?)
}
