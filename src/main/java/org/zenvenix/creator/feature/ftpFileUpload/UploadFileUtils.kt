/*
 * Reads a local file into chunks of up to 1 MiB and uploads them to a server one at a time under a
 * file id, then reports the outcome to a listener. requestUploadInfo fetches upload path
 * information and passes it to a FileInfoListener. uploadFile reads the whole file into memory and
 * wraps each chunk in a deferred Observable. uploadChunkFrom then subscribes these one after
 * another. ChunkUploadSubscriber turns each single network result into onNext and onCompleted, or
 * into onError, which either starts the next chunk or calls the UploadListener's failure callback.
 * Both listeners are lateinit fields and must be set before the call that uses them.
 */
package org.zenvenix.creator.feature.ftpFileUpload

import android.content.Context
import GarroNia.OPEN_BRACE.CloudRestApi
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.UnsupportedEncodingException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.zenvenix.creator.restapi.model.FileUploadResponse
import org.zenvenix.creator.restapi.model.UploadInfo
import org.zenvenix.creator.restapi.model.VideoPathInfoResponse
import org.zenvenix.creator.util.CommonUtil
import rx.Observable
import rx.Observer
import rx.SingleSubscriber
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * The context is used only to obtain the CloudRestApi instance and is not kept as a field.
 */
class UploadFileUtils(
    context: Context
) {
    private val uploadApi: CloudRestApi = CloudRestApi.getInstance(context)
    private lateinit var mFileInformationListener: FileInfoListener
    /**
     * uploadChunkFrom reads this when uploading ends or fails, so setFileUploadListener must be
     * called before uploadFile, or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var mFileUploadListener: UploadListener

    interface FileInfoListener {
        fun onUploadInfo(videoData: UploadInfo?)
        fun onFailure(message: String?)
    }

    interface UploadListener {
        fun onUploadComplete()
        fun onUploadFailed(message: String?)
    }

    /**
     * No request is sent here; UploadChunkOnSubscribe.call builds and sends the request on each
     * subscription, so subscribing twice would send the chunk twice.
     */
    private fun createUploadObservable(blockContents: ByteArray, fileId: String, mime: String): Observable<FileUploadResponse> {
        return Observable
                .create(UploadChunkOnSubscribe(this, mime, blockContents, fileId))
                .doOnError(UploadErrorAction)
    }

    private fun uploadChunks(list: ArrayList<Observable<FileUploadResponse>>) {
        // With an empty list, as for a zero-byte file, this calls onUploadComplete at once and
        // sends no request.
        uploadChunkFrom(list, 0)
    }

    // Uploads the chunks one after another, moving to the next one when the current one completes
    private fun uploadChunkFrom(list: ArrayList<Observable<FileUploadResponse>>, index: Int) {
        // Example with three chunks: completion at index 0 subscribes index 1, then 2, then calls
        // with 3, which equals the size, so the else branch reports completion once.
        var currentIndex = index
        if (currentIndex < list.size) {
            // Each chunk Observable comes from Observable.create, so its request starts only when
            // subscribed. Subscribing the next one from doOnCompleted keeps the chunks in file
            // order with one request in flight. An error ends the chain, is reported once, and
            // later chunks are never sent.
            list[currentIndex].doOnCompleted {
                currentIndex += 1
                Timber.e("index--- $currentIndex  list size - ${list.size}")
                uploadChunkFrom(list, currentIndex)
            }.doOnError { e ->
                mFileUploadListener.onUploadFailed("Request Error" + " ${e.message}")
            }.subscribe({}, {})
        } else {
            Timber.e("Request Completed")
            mFileUploadListener.onUploadComplete()
        }

    }

    private fun clear() {}

    private fun createUploadObserver(): Observer<ArrayList<String>> {
        return UploadObserver()
    }

    fun setFileUploadListener(fileUploadListener: UploadListener) {
        this.mFileUploadListener = fileUploadListener
    }

    /** Must be called before requestUploadInfo, whose callbacks read this lateinit field. */
    fun setFileInformationListener(fileInformationListener: FileInfoListener) {
        this.mFileInformationListener = fileInformationListener
    }

    fun requestUploadInfo(fileType: String, mime: String, organizationID: String) {
        uploadApi.getVideoPathInfo(fileType, mime, organizationID)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleSubscriber<VideoPathInfoResponse>() {
                    override fun onSuccess(responseFileInfo: VideoPathInfoResponse?) {
                        // A null response, null data or a set error flag is a failure. Only the
                        // first message is passed on.
                        when {
                            responseFileInfo?.data == null || responseFileInfo.error -> mFileInformationListener.onFailure(responseFileInfo?.message?.get(0))
                            else -> mFileInformationListener.onUploadInfo(responseFileInfo.data.uploadUrlInfo)
                        }


                    }

                    // Transport or conversion errors arrive here instead of onSuccess, and the
                    // listener gets null rather than a server message.
                    override fun onError(error: Throwable?) {
                        if (CommonUtil.debugLogging) Timber.e("executeFileInfoAPI failed %s", error?.message)
                        mFileInformationListener.onFailure(null)

                    }
                })
    }

    fun uploadFile(srcFile: String, fileId: String, mime: String) {
        var index = 0
        val list: ArrayList<Observable<FileUploadResponse>> = ArrayList()
        try {
            val inputStream = FileInputStream(srcFile)
            val bis = BufferedInputStream(inputStream)
            bis.available()
            // Split the file into chunks of at most 1 MiB
            while (bis.available() > 0) {
                // Example: a 2.5 MiB file yields chunks of 1 MiB, 1 MiB and 0.5 MiB, leaving index
                // at 3. The loop relies on available() reporting the bytes left in the file.
                var chunkSize = 1024 * 1024
                if (bis.available() <= chunkSize)
                    chunkSize = bis.available()
                // Every chunk stays in memory in the list until it is uploaded, so memory use
                // grows with the file size.
                val blockContents = ByteArray(chunkSize)
                bis.read(blockContents, 0, chunkSize)
                index++
                if (CommonUtil.debugLogging) Timber.e("%s", index.toString())
                list.add(createUploadObservable(blockContents, fileId, mime))
            }
            bis.close()
            // Uploading starts only after the whole file has been read and the stream closed. If
            // reading throws, the exception is only logged and neither listener is called.
            uploadChunks(list)
        } catch (e: FileNotFoundException) {
            if (CommonUtil.debugLogging) Timber.e("Exception caught while preparing chunks ==>> %s", e.message)
        } catch (e: UnsupportedEncodingException) {
            if (CommonUtil.debugLogging) Timber.e("Exception caught while preparing chunks ==>> %s", e.message)
        } catch (e: IOException) {
            if (CommonUtil.debugLogging) Timber.e("Exception caught while preparing chunks ==>> %s", e.message)
        }
    }

    class UploadChunkOnSubscribe(
            private val utils: UploadFileUtils,
            private val mime: String,
            private val blockContents: ByteArray,
            private val fileId: String
    ) : Observable.OnSubscribe<FileUploadResponse> {

        override fun call(subscriber: Subscriber<in FileUploadResponse>) {
            // Create a request body with file and media type
            val body = RequestBody.create(mime.toMediaTypeOrNull(), blockContents)
            //create MultipartBody to send into the request
            val file = MultipartBody.Part.createFormData("content", "file", body)

            // The call runs on a new thread and its result is delivered on the main thread, so the
            // next chunk's subscription and the listener callbacks run on the main thread.
            utils.uploadApi.uploadFile(fileId, file)
                    ?.subscribeOn(Schedulers.newThread())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(ChunkUploadSubscriber(this, subscriber))
        }

        /**
         * Adapts the single network result to the Subscriber of the deferred chunk Observable.
         */
        private class ChunkUploadSubscriber(private val parent: UploadChunkOnSubscribe, private val subscriber: Subscriber<in FileUploadResponse>) :
                SingleSubscriber<FileUploadResponse>() {
            override fun onSuccess(response: FileUploadResponse?) {
                // Emitting onCompleted right after onNext is what triggers doOnCompleted in
                // uploadChunkFrom and advances to the next chunk.
                subscriber.onNext(response)
                subscriber.onCompleted()
                Timber.e("File Upload response " + response?.message + "  Code " + response?.code)
            }

            override fun onError(error: Throwable?) {
                if (CommonUtil.debugLogging) Timber.e("executeFileInfoAPI failed %s", error?.message)

                val errMsg: String? = error?.message
                // Only the message is carried over, so uploadChunkFrom reports "Request Error "
                // followed by this text, and the original exception type is not passed on.
                subscriber.onError(Throwable(errMsg))
            }
        }
    }

    /**
     * This action runs as a side effect for each chunk error. The error itself still continues
     * downstream to uploadChunkFrom.
     */
    object UploadErrorAction : Action1<Throwable> {

        override fun call(throwable: Throwable) {
            Observable.error<Any>(IllegalStateException("executeUploadVideoAPI failed", throwable))
        }
    }

    /**
     * List items are ignored. Errors are logged only when debug logging is on, while completion is
     * always logged.
     */
    class UploadObserver : Observer<ArrayList<String>> {
        override fun onNext(response: ArrayList<String>) {
        }

        override fun onError(e: Throwable) {
            if (CommonUtil.debugLogging) Timber.d("onError : ${e.message}")
        }

        override fun onCompleted() {
            Timber.e("Final Upload Success")
        }
    }
}
