package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.Base64ImageRequest
import org.zenvenix.creator.restapi.model.ImageResponseData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class UploadBase64ImageSingle(
    private val repository: ApiRepository,
    private val body: Base64ImageRequest?
) : Single.OnSubscribe<ImageResponseData> {
    override fun call(subscriber: SingleSubscriber<in ImageResponseData>) {
        try {
            ApiRepository.mIPSDKServices.uploadBase64Image(body, UploadBase64ImageCallback(this, subscriber))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }

    class UploadBase64ImageCallback(
        private val parent: UploadBase64ImageSingle,
        private val subscriber: SingleSubscriber<in ImageResponseData>
    ) : Callback<ImageResponseData> {
        override fun onResponse(call: Call<ImageResponseData>, response: Response<ImageResponseData>) {
            if (response.isSuccessful) {
                subscriber.onSuccess(response.body())
            } else {
                // A JSON error body is mapped onto ImageResponseData and delivered through onSuccess.
                val jsonResp = getResponse(parent.repository, response.errorBody())
                if (jsonResp != null) {
                    subscriber.onSuccess(Gson().fromJson(jsonResp.toString(), ImageResponseData::class.java))
                } else {
                    subscriber.onError(Throwable(getMessageFromResponse(parent.repository, response.errorBody())))
                }
            }
        }

        override fun onFailure(call: Call<ImageResponseData>, t: Throwable) {
            subscriber.onError(t)
        }
    }
}
