/*
 * Serializable bundle handed to the image-step gallery; serializing it also needs every
 * ImageItemData in imageList to be Serializable.
 */
package org.zenvenix.creator.restapi.model

import java.io.Serializable

/**
 * What the step list hands to the image-step gallery: the guide, its current step count and the
 * picked images.
 */
class ImageStepInfo(
    private val tourId: String,
    private val stepCount: Int,
    private val imageList: ArrayList<ImageItemData>
) : Serializable {
    fun getTourId(): String = tourId

    fun getStepCount(): Int = stepCount

    fun getImageList(): ArrayList<ImageItemData> = imageList
}
