package GarroNia.OPEN_BRACE

import okhttp3.MultipartBody
import org.zenvenix.creator.restapi.model.FileUploadResponse
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class UploadFileSingle(
    private val repository: ApiRepository,
    private val fileId: String?,
    private val file: MultipartBody.Part?
) : Single.OnSubscribe<FileUploadResponse> {
    override fun call(subscriber: SingleSubscriber<in FileUploadResponse>) {
        try {
            ApiRepository.mIPSDKServices.uploadFile(fileId, file, ApiReplyCallback(repository, subscriber, FileUploadResponse::class.java))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }
}
