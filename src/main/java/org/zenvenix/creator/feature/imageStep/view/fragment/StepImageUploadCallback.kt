package org.zenvenix.creator.feature.imageStep.view.fragment

import android.util.Log

import org.zenvenix.creator.restapi.model.StepImageUploadData
import org.zenvenix.creator.util.CommonUtil

import rx.Subscriber

/**
 * Upload callback for the step image.
 * Forwards success/failure directly to the RxJava subscriber
 * created inside [ImageStepGalleryFragment.uploadStepImage].
 */
class StepImageUploadCallback(private val subscriber: Subscriber<in StepImageUploadData>) :
    GarroNia.OPEN_BRACE.StepImageUploadCallback {
    /**
     * onNext then onCompleted gives zip exactly one step-image result for each upload.
     */
    override fun onImageUploaded(imageResponseData: StepImageUploadData) {
        subscriber.onNext(imageResponseData)
        subscriber.onCompleted()

    }

    override fun onImageUploadError(error: String?) {
        if (CommonUtil.debugLogging){// To check debug logging is enabled or not
            Log.e("error", error.toString())
        }
        // The error is turned into an Rx error, so the zip fails and no partial pair is stored.
        subscriber.onError(Throwable(error))
    }

}
