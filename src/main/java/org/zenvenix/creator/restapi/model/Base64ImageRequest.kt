package org.zenvenix.creator.restapi.model

/** image: the Base64 image; croppedArea: CroppedAreaData as JSON. */
data class Base64ImageRequest(var image: String, var is_cropped: String, var croppedArea: String)
