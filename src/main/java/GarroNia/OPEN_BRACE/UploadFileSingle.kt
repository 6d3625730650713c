package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import okhttp3.MultipartBody
import org.zenvenix.creator.restapi.model.FileUploadResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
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
            ApiRepository.mIPSDKServices.uploadFile(fileId, file, UploadFileCallback(this, subscriber))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }

    class UploadFileCallback(
        private val parent: UploadFileSingle,
        private val subscriber: SingleSubscriber<in FileUploadResponse>
    ) : Callback<FileUploadResponse> {
        override fun onResponse(call: Call<FileUploadResponse>, response: Response<FileUploadResponse>) {
            if (response.isSuccessful) {
                subscriber.onSuccess(response.body())
            } else {
                // A JSON error body is mapped onto FileUploadResponse and delivered through onSuccess.
                val jsonResp = getResponse(parent.repository, response.errorBody())
                if (jsonResp != null) {
                    subscriber.onSuccess(Gson().fromJson(jsonResp.toString(), FileUploadResponse::class.java))
                } else {
                    subscriber.onError(Throwable(getMessageFromResponse(parent.repository, response.errorBody())))
                }
            }
        }

        override fun onFailure(call: Call<FileUploadResponse>, t: Throwable) {
            subscriber.onError(t)
        }
    }
}
