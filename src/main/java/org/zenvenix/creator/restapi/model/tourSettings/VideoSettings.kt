/*
 * Text and image for the first and last slides of a tour video.
 */
package org.zenvenix.creator.restapi.model.tourSettings

class VideoSettings {
    var firstSlideImg: String? = null
    var lastSlideImg: String? = null
    var firstSlideText: String? = null
    var lastSlideText: String? = null
}
