/*
 * Starts the image upload on each subscription of its RxJava Single, sending the prebuilt okhttp
 * RequestBody with an UploadImageCallback. If starting throws, only the exception message is
 * logged before onError receives the exception itself.
 */
package GarroNia.OPEN_BRACE

import okhttp3.RequestBody

import rx.Single
import rx.SingleSubscriber

import org.zenvenix.creator.restapi.model.ImageResponseData

import timber.log.Timber

class UploadImageSingle(
        val api: CloudRestApi,
       val body: RequestBody?
) : Single.OnSubscribe<ImageResponseData> {
    override fun call(singleSubscriber: SingleSubscriber<in ImageResponseData>) {
        try {
            ApiRepository.mIPSDKServices.uploadImage(
                    body,
                    UploadImageCallback(this, singleSubscriber)
            )
        } catch (e: Exception) {
            Timber.e(e.message)
            singleSubscriber.onError(e)
        }
    }
}
