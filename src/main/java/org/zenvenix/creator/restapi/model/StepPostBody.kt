/*
 * Request saving one step; step_image and step_screen take Int image ids and default to 0.
 */
package org.zenvenix.creator.restapi.model

data class StepPostBody(
    var step_id: String? = null,
    var tour_id: Int = 0,
    var step_title: String? = null,
    var step_description: String? = null,
    var step_type: String? = null,
    var step_settings: String? = null,
    var step_image: Int = 0,
    var step_screen: Int = 0,
    @JvmField
    var step_video_id: Int = 0,
    var step_url: String? = null,
    var step_audio: String? = null,
    var step_audio_text: String? = null,
    var step_order: Int = 0
) {
    fun setStep_video_id(videoId: Int) {
        step_video_id = videoId
    }
}
