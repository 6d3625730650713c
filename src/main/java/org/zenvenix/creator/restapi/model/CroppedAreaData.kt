/*
 * Edges of a cropped area, sent as JSON in Base64ImageRequest's croppedArea.
 */
package org.zenvenix.creator.restapi.model

data class CroppedAreaData(var left: Int, var top: Int, var right: Int, var bottom: Int)
