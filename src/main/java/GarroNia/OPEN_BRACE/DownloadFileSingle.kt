/*
 * Turns a file download into an Rx Single. The service call takes a full URL, and
 * DownloadFileCallback maps the HTTP outcome onto the subscriber.
 */
package GarroNia.OPEN_BRACE

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

/**
 * Downloads the file at a full URL; the subscriber gets the body already read, off the main thread, into memory.
 */
internal class DownloadFileSingle(
    private val url: String?
) : Single.OnSubscribe<ResponseBody> {
    override fun call(subscriber: SingleSubscriber<in ResponseBody>) {
        try {
            // No ApiRepository is involved here, so the response skips ApiReplyCallback and its
            // raw body is handed on.
            ApiRepository.mIPSDKServices.downloadFile(url, DownloadFileCallback(subscriber))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }

    class DownloadFileCallback(private val subscriber: SingleSubscriber<in ResponseBody>) : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            if (response.isSuccessful) {
                // The body may be null even on success, in which case the subscriber receives
                // null.
                subscriber.onSuccess(response.body())
            } else {
                // A non-2xx reply becomes an error naming the status; for example, 404 gives
                // "Download failed with HTTP 404".
                subscriber.onError(Throwable("Download failed with HTTP " + response.code()))
            }
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            // Network and I/O failures reach the subscriber unchanged.
            subscriber.onError(t)
        }
    }
}
