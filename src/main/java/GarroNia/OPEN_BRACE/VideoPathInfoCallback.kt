/*
 * Finishes the path-info request that VideoPathInfoSingle started after switching ApiClient to
 * non-JSON mode with block-blob upload and video content types. Every path through onResponse and
 * onFailure first sets jsonEnabled back to true and clears the content and upload types, then
 * notifies the subscriber. Readable error bodies become VideoPathInfoResponse values sent through
 * onSuccess.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson

import org.zenvenix.creator.restapi.model.VideoPathInfoResponse
import org.zenvenix.creator.util.CommonUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import rx.SingleSubscriber

import timber.log.Timber

class VideoPathInfoCallback(
    private val single: VideoPathInfoSingle,
    private val subscriber: SingleSubscriber<in VideoPathInfoResponse>
) : Callback<VideoPathInfoResponse> {
    override fun onResponse(
        call: Call<VideoPathInfoResponse>,
        response: Response<VideoPathInfoResponse>
    ) {
        if (response.isSuccessful) {
            val videoPathInfoResponse = response.body()

            // set api client for json api response and no uploading type
            ApiClient.jsonEnabled = true
            // getInstance may return null; then the ?. call skips the clearing, but jsonEnabled
            // has already been reset.
            ApiClient.getInstance(getContext(single.api))?.clearContentType()
            ApiClient.getInstance(getContext(single.api))?.clearUploadType()

            // The reset happens before onSuccess, so any request the subscriber starts from its
            // handler already runs with the default settings.
            subscriber.onSuccess(videoPathInfoResponse)
        } else {
            // set api client for json api response and no uploading type
            ApiClient.jsonEnabled = true
            ApiClient.getInstance(getContext(single.api))?.clearContentType()
            ApiClient.getInstance(getContext(single.api))?.clearUploadType()

            // Because the reset comes before parsing, a throw from getResponse or Gson still
            // leaves the client out of video upload mode.
            val error = getResponse(single.api, response.errorBody())

            if (error != null) {
                val videoPathInfoError = Gson().fromJson(
                    error.toString(),
                    VideoPathInfoResponse::class.java
                )
                subscriber.onSuccess(videoPathInfoError)
            } else {
                subscriber.onError(Throwable(getMessageFromResponse(single.api, response.errorBody())))
            }
        }
    }

    override fun onFailure(call: Call<VideoPathInfoResponse>, t: Throwable) {
        // set api client for json api response and no uploading type
        ApiClient.jsonEnabled = true
        ApiClient.getInstance(getContext(single.api))?.clearContentType()
        ApiClient.getInstance(getContext(single.api))?.clearUploadType()
        if (CommonUtil.debugLogging) {
            Timber.e("getVideoInformation API Response Failure ==>> " + t.message)
        }
        subscriber.onError(t)
    }
}
