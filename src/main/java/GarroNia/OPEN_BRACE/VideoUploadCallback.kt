/*
 * Declares a video upload listener plus a Retrofit callback that turns a raw upload response into
 * a VideoUploadResponse for an Rx subscriber. Every path first clears the content type and upload
 * type on the ApiClient instance and sets ApiClient.jsonEnabled back to true, before the
 * subscriber is notified. A success is built from the HTTP status and ETag header rather than the
 * body. A parsable error body is delivered as success, and anything else becomes an error.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import okhttp3.ResponseBody
import org.zenvenix.creator.restapi.model.VideoUploadResponse
import org.zenvenix.creator.util.CommonUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.SingleSubscriber
import timber.log.Timber

interface VideoUploadCallback {
    fun onVideoUploaded(videoUploadResponse: VideoUploadResponse?)
    fun onError(message: String?)
}

class VideoUploadResponseCallback(val videoUploadCall: VideoUploadCall<*>, val subscriber: SingleSubscriber<in VideoUploadResponse>) : Callback<ResponseBody> {
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // getInstance may return null, which skips the clears, but jsonEnabled is still reset.
        ApiClient.getInstance(videoUploadCall.apiRepository.context)?.clearContentType()
        ApiClient.getInstance(videoUploadCall.apiRepository.context)?.clearUploadType()
        ApiClient.jsonEnabled = true
        if (CommonUtil.debugLogging)
            // Logged only when CommonUtil.debugLogging is on.
            Timber.e("uploadVideo API Response Failure ==>> %s", t.message)
        subscriber.onError(t)
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            ApiClient.getInstance(videoUploadCall.apiRepository.context)?.clearContentType()
            ApiClient.getInstance(videoUploadCall.apiRepository.context)?.clearUploadType()
            ApiClient.jsonEnabled = true
            val body = response.body()
            val videoUploadResponse = VideoUploadResponse()

            // The status code becomes text, for example 200 becomes "200"; appending "" changes
            // nothing.
            videoUploadResponse.status = response.code().toString() + ""
            // header returns null when ETag is absent, and null + "" yields the string "null", not
            // an empty value.
            videoUploadResponse.etag = response.raw().header("ETag") + ""

            subscriber.onSuccess(videoUploadResponse)
        } else {
            ApiClient.getInstance(videoUploadCall.apiRepository.context)?.clearContentType()
            ApiClient.getInstance(videoUploadCall.apiRepository.context)?.clearUploadType()
            ApiClient.jsonEnabled = true

            assert(response.errorBody() != null)
            val jsonObject = videoUploadCall.apiRepository.getResponse(response.errorBody())
            if (jsonObject != null) {
                // A server error with a JSON body still reaches the subscriber through onSuccess.
                val videoUploadResponse = Gson().fromJson<VideoUploadResponse>(jsonObject.toString(), VideoUploadResponse::class.java)
                subscriber.onSuccess(videoUploadResponse)
            } else {
                subscriber.onError(Throwable(videoUploadCall.apiRepository.getMessageFromResponse(response.errorBody())))
            }
        }
    }
}
