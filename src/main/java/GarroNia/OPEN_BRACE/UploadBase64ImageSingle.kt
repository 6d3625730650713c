package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.Base64ImageRequest
import org.zenvenix.creator.restapi.model.ImageResponseData
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class UploadBase64ImageSingle(
    private val repository: ApiRepository,
    private val body: Base64ImageRequest?
) : Single.OnSubscribe<ImageResponseData> {
    override fun call(subscriber: SingleSubscriber<in ImageResponseData>) {
        try {
            ApiRepository.mIPSDKServices.uploadBase64Image(body, ApiReplyCallback(repository, subscriber, ImageResponseData::class.java))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }
}
