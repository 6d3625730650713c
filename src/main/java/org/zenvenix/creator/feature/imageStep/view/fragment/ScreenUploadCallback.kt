package org.zenvenix.creator.feature.imageStep.view.fragment

import GarroNia.OPEN_BRACE.StepImageUploadCallback

import android.util.Log

import org.zenvenix.creator.restapi.model.StepImageUploadData
import org.zenvenix.creator.util.CommonUtil

import rx.Subscriber

/**
 * Upload callback for the screen image.
 * Forwards success/failure directly to the RxJava subscriber so
 * [ImageStepGalleryFragment.uploadPairAndSave] can zip this result
 * with the step-image upload via [rx.Observable.zip].
 */
class ScreenUploadCallback(private val subscriber: Subscriber<in StepImageUploadData>) :
    StepImageUploadCallback {
    /**
     * onNext comes before onCompleted, so zip receives exactly one screen-image result for each
     * upload.
     */
    override fun onImageUploaded(imageResponseData: StepImageUploadData) {
        subscriber.onNext(imageResponseData)
        subscriber.onCompleted()
    }

    override fun onImageUploadError(error: String?) {
        if (CommonUtil.debugLogging){ // To check debug logging is enabled or not
            Log.e("error", error.toString())
        }
        // The error is wrapped in a Throwable. That fails the zipped upload and triggers the reset
        // of both ids.
        subscriber.onError(Throwable(error))
    }

}
