/*
 * Server answer to an image upload, carrying the uploaded image's data.
 */
package org.zenvenix.creator.restapi.model

class ImageResponseData(val data: StepImageUploadData? = null) : ApiResponse()
