/*
 * Starts the request for video upload path information after putting ApiClient into non-JSON mode
 * with block-blob upload and video content types. VideoPathInfoCallback undoes these settings on
 * every outcome, and the catch block here undoes them if starting the request throws.
 */
package GarroNia.OPEN_BRACE

import rx.Single
import rx.SingleSubscriber

import org.zenvenix.creator.restapi.model.VideoPathInfoResponse
import org.zenvenix.creator.util.CommonUtil

import timber.log.Timber

class VideoPathInfoSingle(
     val api: CloudRestApi,
     val fileType: String?, val mime: String?, val organizationId: String?
) :
    Single.OnSubscribe<VideoPathInfoResponse> {
    override fun call(singleSubscriber: SingleSubscriber<in VideoPathInfoResponse>) {
        try {
            // Set before getVideoPathInfo so the settings are in place when the request is issued.
            ApiClient.jsonEnabled = false
            ApiClient.getInstance(getContext(api))?.setBlockBlobUploadType()
            ApiClient.getInstance(getContext(api))?.setVideoContentType()
            ApiRepository.mIPSDKServices.getVideoPathInfo(
                fileType,
                mime,
                organizationId,
                VideoPathInfoCallback(this, singleSubscriber)
            )
        } catch (e: Exception) {
            // Mirrors the callback's reset, so a failure to start does not leave the client in
            // video upload mode.
            ApiClient.jsonEnabled = true
            ApiClient.getInstance(getContext(api))?.clearContentType()
            ApiClient.getInstance(getContext(api))?.clearUploadType()
            if (CommonUtil.debugLogging) {
                Timber.e(e)
            }
            singleSubscriber.onError(e)
        }
    }
}
