/*
 * Parsed from a tour's tour_settings JSON; each part is null when the JSON lacks it.
 */
package org.zenvenix.creator.restapi.model.tourSettings

import com.google.gson.annotations.SerializedName

/** A tour's tour_settings JSON. tutorialTourType: "tutorial" or "upload" for onboarding tours. */
class TourSettings {
    /**
     * Maps the JSON key language_settings; the other fields use their own names as keys.
     */
    @SerializedName("language_settings")
    var languageSettings: LanguageSettings? = null
    var videoSettings: VideoSettings? = null
    var mobileNotificationSettings: MobileNotificationSetting? = null
    var tourType: String? = null
    var tutorialTourType: String? = null
}
