/*
 * Delivers the upload-image Retrofit result to the subscriber from UploadImageSingle as one RxJava
 * signal. Successful responses and readable error responses both arrive via onSuccess as
 * ImageResponseData. An error body that getResponse cannot read, or a failed call, goes to
 * onError.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson

import org.zenvenix.creator.restapi.model.ImageResponseData

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import rx.SingleSubscriber

class UploadImageCallback(
        private val single: UploadImageSingle,
        private val subscriber: SingleSubscriber<in ImageResponseData>
) : Callback<ImageResponseData> {
    override fun onResponse(
            call: Call<ImageResponseData>,
            response: Response<ImageResponseData>
    ) {
        if (response.isSuccessful) {
            val data = response.body()
            subscriber.onSuccess(data)
        } else {
            assert(response.errorBody() != null)
            val error = getResponse(single.api, response.errorBody())
            if (error != null) {
                val responseError = Gson().fromJson(
                        error.toString(),
                    ImageResponseData::class.java
                )
                // Error data comes back in the same type as an upload result, so callers must
                // check its contents before treating it as an uploaded image.
                subscriber.onSuccess(responseError)
            } else {
                subscriber.onError(Throwable(getMessageFromResponse(this.single.api, response.errorBody())))
            }
        }
    }

    override fun onFailure(call: Call<ImageResponseData>, t: Throwable) {
        subscriber.onError(t)
    }
}
