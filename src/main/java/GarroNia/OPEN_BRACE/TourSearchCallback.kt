package GarroNia.OPEN_BRACE

import android.util.Log

import org.zenvenix.creator.restapi.model.TourListApiObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

import rx.SingleSubscriber

class TourSearchCallback(
    private val subscriber: SingleSubscriber<in TourListApiObject>?
) : Callback<TourListApiObject> {
    override fun onResponse(
        call: Call<TourListApiObject>,
        response: Response<TourListApiObject>
    ) {
        if (response.isSuccessful) {
            subscriber!!.onSuccess(response.body())
        } else {
            // Non-2xx responses pass no parsed body to subscribers; the status code is logged here
            // and the subscriber gets an HttpException carrying the response's code and message.
            Log.e("error", "Failed to getTourList Error code" + response.code())
            subscriber!!.onError(HttpException(response))
        }
    }

    override fun onFailure(call: Call<TourListApiObject>, t: Throwable) {
        subscriber!!.onError(t)
    }
}
