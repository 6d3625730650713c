package org.zenvenix.creator.restapi.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.io.Serializable

/** step_settings holds the step type's settings as JSON text (EventData, TutorialStepSettings...). */
@Parcelize
data class TourSteps(
    var step_id: String? = null,
    var tour_id: String = "",
    var application_id: String? = null,
    var step_order: String = "0",
    var step_title: String? = null,
    var step_description: String? = null,
    var step_type: String? = null,
    var step_settings: String? = null,
    var step_image: String = "0",
    var step_screen: String = "0",
    var step_video: String = "0",
    var image_url: String? = null,
    var screen_url: String? = null,
    var step_video_url: String? = null,
    var step_audio: String? = null
) : Parcelable, Serializable
