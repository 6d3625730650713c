package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.StepImageUploadData

/**
 * The message passed to onError2 may be null.
 */
interface StepImageUploadCallback {
    fun onImageUploaded(imageResponseData: StepImageUploadData)
    fun onError2(message: String?)
}
