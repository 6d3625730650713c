/*
 * Uploads a request body to a URL as an rx Single source after configuring ApiClient: isFinish
 * decides whether the upload and content types are set or cleared, then multipart is disabled and
 * JSON enabled. VideoUploadResponseCallback signals the result; a throw clears both types before
 * the error is sent.
 */
package GarroNia.OPEN_BRACE

import okhttp3.RequestBody
import org.zenvenix.creator.restapi.model.VideoUploadResponse
import org.zenvenix.creator.util.CommonUtil
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

class VideoUploadCall<T>(val apiRepository: ApiRepository, val isFinish: Boolean, val url: String?, val body: RequestBody?) : Single.OnSubscribe<VideoUploadResponse> {
    override fun call(singleSubscriber: SingleSubscriber<in VideoUploadResponse>) {
        try {
            // isFinish false selects the block-blob upload type with the video content type.
            // isFinish true sends with both cleared.
            if (isFinish == false) {
                ApiClient.getInstance(apiRepository.context)?.setBlockBlobUploadType()
                ApiClient.getInstance(apiRepository.context)?.setVideoContentType()
            } else {
                ApiClient.getInstance(apiRepository.context)?.clearUploadType()
                ApiClient.getInstance(apiRepository.context)?.clearContentType()
            }

            ApiClient.getInstance(apiRepository.context)?.apply {
                disableMultipart()
            }
            // jsonEnabled is set on ApiClient itself, not on the instance, so it applies to every
            // caller.
            ApiClient.jsonEnabled = true


            ApiRepository.mIPSDKServices.uploadVideo(url, body, VideoUploadResponseCallback(this, singleSubscriber))
        } catch (e: Exception) {
            ApiClient.getInstance(apiRepository.context)?.clearContentType()
            ApiClient.getInstance(apiRepository.context)?.clearUploadType()
            ApiClient.jsonEnabled = true
            // The exception is logged only when debug logging is on, but it is always passed to
            // the subscriber.
            if (CommonUtil.debugLogging)
                Timber.e(e)

            singleSubscriber.onError(e)
        }
    }
}
