package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.StepImageUploadData

/**
 * The message passed to onImageUploadError may be null.
 */
interface StepImageUploadCallback {
    fun onImageUploaded(imageResponseData: StepImageUploadData)
    fun onImageUploadError(message: String?)
}
