/*
 * Delivers the outcome of the tour list request to its subscriber in exactly one signal per
 * completion, following the same success, parsed-error and message-error branches as the other
 * callbacks in this package.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.TourListApiObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.SingleSubscriber

class TourListCallback(val tourListCall: TourListCall<*>, val subscriber: SingleSubscriber<in TourListApiObject>) : Callback<TourListApiObject> {

    override fun onFailure(call: Call<TourListApiObject>, t: Throwable) {
        subscriber.onError(t)
    }

    override fun onResponse(call: Call<TourListApiObject>, response: Response<TourListApiObject>) {
        if (response.isSuccessful) {
            subscriber.onSuccess(response.body())
        } else {
            // The assert is evaluated only when JVM assertions are enabled; without them a null
            // error body goes straight on to getResponse.
            assert(response.errorBody() != null)
            val jsonObject = tourListCall.apiRepository.getResponse(response.errorBody())
            if (jsonObject != null) {
                // An error reply parsed into a TourListApiObject reaches the subscriber through
                // onSuccess, not onError.
                val tourListApiObject = Gson().fromJson<TourListApiObject>(jsonObject.toString(), TourListApiObject::class.java)
                subscriber.onSuccess(tourListApiObject)
            } else {
                subscriber.onError(Throwable(tourListCall.apiRepository.getMessageFromResponse(response.errorBody())))
            }
        }
    }
}
