/*
 * Wraps three ApiRepository requests, each subscribed on a new thread and delivered on the Android
 * main thread to a callback set beforehand. Path info for an upload goes to the
 * UploadInfoCallback, each uploaded chunk's result to the VideoUploadCallback, and a downloaded
 * file, saved to cache first on an I/O thread, to the FileUrlCallback. The listeners are lateinit
 * fields read only when a result arrives, so the matching setter must run before then or the read
 * throws. No subscription is kept, and if the API returns a null Single, no callback runs at all.
 */
package org.zenvenix.creator.feature.videoStep.fragment.repository

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.FileUrlCallback
import GarroNia.OPEN_BRACE.UploadInfoCallback
import GarroNia.OPEN_BRACE.VideoUploadCallback
import android.content.Context
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.zenvenix.creator.restapi.model.VideoPathInfoResponse
import org.zenvenix.creator.restapi.model.VideoUploadResponse
import org.zenvenix.creator.util.CommonUtil
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class VideoStepRepository(context: Context) {
    /**
     * Setting a listener again replaces the old one; since the field is read at delivery time, a
     * request already in flight reports to the newest listener.
     */
    private lateinit var mVideoDownloadListener: FileUrlCallback
    private lateinit var mVideoUploadListener: VideoUploadCallback
    private lateinit var mVideoInformationListener: UploadInfoCallback
    private val apiService: ApiRepository

    init {
        apiService = ApiRepository.getInstance(context)
    }

    fun setVideoInformationListener(listener: UploadInfoCallback) {
        mVideoInformationListener = listener
    }

    fun setVideoUploadListener(videoUploadListener: VideoUploadCallback) {
        mVideoUploadListener = videoUploadListener
    }

    fun setVideoDownloadListener(videoDownloadListener: FileUrlCallback) {
        mVideoDownloadListener = videoDownloadListener
    }

    fun fetchVideoInfo(fileType: String, mime: String, organizationID: String) {
        apiService.getVideoPathInfo(fileType, mime, organizationID)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleSubscriber<VideoPathInfoResponse>() {
                    override fun onSuccess(videoPathInfoResponse: VideoPathInfoResponse?) {
                        // A null response, null data or a set error flag is an error. Only the
                        // first message is passed on, or null if there is no message list.
                        if (videoPathInfoResponse?.data == null || videoPathInfoResponse.error) {
                            mVideoInformationListener.onError(videoPathInfoResponse?.message?.get(0))
                        } else {
                            mVideoInformationListener.onUploadInfo(videoPathInfoResponse.data.uploadUrlInfo)
                        }
                    }

                    // A failed request reports null, as does a response without a message list, so
                    // the listener cannot tell the two apart.
                    override fun onError(error: Throwable?) {
                        if (CommonUtil.debugLogging) Timber.e("executeVideoInfoAPI failed %s", error?.message)
                        mVideoInformationListener.onError(null)
                    }
                })
    }

    fun uploadVideo(url: String, requestBody: RequestBody, isFinal: Boolean) {
        apiService.uploadVideoChunk(url, requestBody, isFinal)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleSubscriber<VideoUploadResponse>() {
                    override fun onSuccess(videoUploadResponse: VideoUploadResponse?) {
                        // A null response or a null status takes neither branch, so no listener
                        // method is called for it.
                        if (videoUploadResponse != null && videoUploadResponse.status != null) {
                            // Success means the status string is exactly "201"; a status of "200",
                            // say, reaches onError as "Video Upload failed 200".
                            if (videoUploadResponse.status.equals("201")) {
                                mVideoUploadListener.onVideoUploaded(videoUploadResponse)
                            } else {
                                mVideoUploadListener.onError("Video Upload failed " + videoUploadResponse.status)
                            }
                        }
                    }

                    override fun onError(error: Throwable?) {
                        // The throwable's message is passed as it is and may be null.
                        mVideoUploadListener.onError(error?.message)
                    }
                })
    }

    /**
     * The context is used by saveVideoToCache on an I/O thread, not on the caller's thread.
     */
    fun downloadVideo(context: Context, fileUrl: String) {

        apiService.downloadVideo(fileUrl)
                ?.subscribeOn(Schedulers.newThread())
                // The body is saved on an I/O thread; only the saved path reaches the main thread.
                ?.observeOn(Schedulers.io())
                ?.map { response: ResponseBody? -> response?.let { CommonUtil.saveVideoToCache(context, it) } }
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleSubscriber<String?>() {
                    override fun onSuccess(file: String?) {
                        if (file != null) {
                            mVideoDownloadListener.onFileUrlReady(file)
                        } else {
                            // A null body, a failed save and a failed request all end with
                            // onFinished and no file.
                            mVideoDownloadListener.onFinished()
                        }
                    }

                    override fun onError(error: Throwable?) {
                        // The log line appears only when debug logging is on; the listener is told
                        // either way.
                        if (CommonUtil.debugLogging) Timber.e("executeDownloadVideo failed %s", error?.message)
                        mVideoDownloadListener.onFinished()
                    }
                })
    }
}
