/*
 * One uploaded image; imageType sits outside the constructor and stays null until set.
 */
package org.zenvenix.creator.restapi.model

/** image_id: the id a step is posted with; imageType: which of the step's images it is. */
class StepImageUploadData(val image_id: Int = 0, val image_path: String? = null) {
    @JvmField
    var imageType: String? = null

    fun getImageType() = imageType
}
