package GarroNia.OPEN_BRACE

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

/**
 * Downloads the file at a full URL; the subscriber gets the open body to read.
 */
internal class DownloadVideoSingle(
    private val url: String?
) : Single.OnSubscribe<ResponseBody> {
    override fun call(subscriber: SingleSubscriber<in ResponseBody>) {
        try {
            ApiRepository.mIPSDKServices.downloadVideo(url, DownloadVideoCallback(subscriber))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }

    class DownloadVideoCallback(private val subscriber: SingleSubscriber<in ResponseBody>) : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            if (response.isSuccessful) {
                subscriber.onSuccess(response.body())
            } else {
                subscriber.onError(Throwable("Download failed with HTTP " + response.code()))
            }
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            subscriber.onError(t)
        }
    }
}
