/*
 * Maps an edit-tour Retrofit result onto one RxJava signal for the subscriber that EditTourSingle
 * passes in. The single is kept so that its api can be handed to the error helpers. Each branch
 * ends in one onSuccess or onError call.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson

import org.zenvenix.creator.restapi.model.TourPostApiResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import rx.SingleSubscriber

class EditTourCallback(
    private val single: EditTourSingle,
    private val subscriber: SingleSubscriber<in TourPostApiResponse>
) : Callback<TourPostApiResponse> {
    override fun onResponse(
        call: Call<TourPostApiResponse>,
        response: Response<TourPostApiResponse>
    ) {
        if (response.isSuccessful) {
            val tourPostApiResponse = response.body()
            subscriber.onSuccess(tourPostApiResponse)
        } else {
            assert(response.errorBody() != null)
            val error = getResponse(single.api, response.errorBody())
            if (error != null) {
                val objectError = Gson().fromJson(
                    error.toString(),
                    TourPostApiResponse::class.java
                )
                // A readable error body is delivered as a success value. Subscribers must inspect
                // the returned TourPostApiResponse itself to tell a server error from a saved
                // edit.
                subscriber.onSuccess(objectError)
            } else {
                subscriber.onError(Throwable(getMessageFromResponse(single.api, response.errorBody())))
            }
        }
    }

    override fun onFailure(call: Call<TourPostApiResponse>, t: Throwable) {
        subscriber.onError(t)
    }
}
