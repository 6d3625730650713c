package org.zenvenix.creator.feature.tutorial.createTurorial.view

import android.content.DialogInterface
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.zenvenix.creator.feature.videoStep.fragment.repository.VideoStepRepository
import GarroNia.OPEN_BRACE.VideoUploadCallback
import org.zenvenix.creator.restapi.model.VideoUploadResponse
import org.zenvenix.creator.util.CommonUtil
import rx.Observable
import rx.Subscriber
import rx.functions.Action1
import timber.log.Timber

class IPSDKCreateTutorialStepFragment {

    /**
     * Uploads one block of video bytes and reports the overall progress.
     */
    class VideoUploadSubscribe(private val fragment : IPSDKCreateTutorialStepFragment,
                               private val bytes: ByteArray,
                               private val url: String,
                               private val blockId: String
    )
        : Observable.OnSubscribe<VideoUploadResponse> {

        inner class UploadResponseCallback(private val subscriber : Subscriber<in VideoUploadResponse>)
            : VideoUploadCallback {

            override fun onVideoUploaded(data: VideoUploadResponse?) {

                subscriber.onNext(data)
                subscriber.onCompleted()

                // The counter grows only after the subscriber has already been completed. With a
                // 10 MB total and two finished 4 MB blocks, the count is 8 MB and 8/10 × 100 gives
                // 80.
                fragment.completedBlocks += bytes.size
                val number = fragment.completedBlocks.toFloat() / fragment.totalBytes.toFloat() * 100
                if (CommonUtil.isLogEnabled) {
                    Timber.e("%s", number.toString());
                }
                // toInt() truncates rather than rounds, so 79.9 is shown as "Uploading 79%".
                fragment.setUploadingMessageFor(
                    "Uploading " + number.toInt() + "%"
                )

            }
            override fun onUploadFailed(message: String?) {

                // A null message still produces an error, carried by a Throwable whose message is
                // null.
                subscriber.onError(Throwable(message))

            }
        }

        override fun call(subscriber: Subscriber<in VideoUploadResponse>) {

            val output = UploadResponseCallback(subscriber)

            fragment.setUploadingMessageFor(
                "Uploading " + "0" + "%"
            )

            // Each call builds a new repository and replaces the fragment's listener. Only the
            // block subscribed most recently is wired to the fragment's repository field.
            fragment.videoStepRepository =
                VideoStepRepository(fragment.getAppContext())
            fragment.videoStepRepository!!.videoUploadListener =
                output

            val binMediaType = "".toMediaTypeOrNull()

            val body = RequestBody.create(binMediaType, bytes)
            // The block parameters are appended with '&', so url must already carry a query
            // string.
            val newUrl = "$url&comp=block&blockId=$blockId"

            fragment.videoStepRepository!!
                .uploadVideo(newUrl, body, false)

        }
    }

    object CorruptImageValidationListener :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }

    object ImageSizeValidationListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }

    class PermissionRequestListener(private val callback: (() -> Unit)?) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // The callback runs only for the positive button. A null callback makes every button a
            // no-op.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                callback?.invoke()
            }
        }
    }

    object VideoSizeValidationListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }

    object UploadErrorAction : Action1<Throwable> {
        override fun call(throwable: Throwable) {

            Observable.error<Unit>(
                IllegalStateException("executeUploadVideoAPI failed", throwable)
            )

        }
    }
}
