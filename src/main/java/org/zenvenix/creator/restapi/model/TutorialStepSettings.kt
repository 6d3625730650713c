/*
 * Settings of one tutorial step, kept as step_settings JSON.
 */
package org.zenvenix.creator.restapi.model

/** A tutorial step's step_settings: stepType "text", "image", "video" or "pdf"; sizes as typed. */
class TutorialStepSettings {
    @JvmField
    var stepType: String? = null
    @JvmField
    var stepHeight: String? = null
    @JvmField
    var stepWidth: String? = null
    @JvmField
    var pdfUrl: String? = null

    fun setStepType(type: String?) {
        stepType = type
    }

    fun setStepHeight(height: String?) {
        stepHeight = height
    }

    fun setStepWidth(width: String?) {
        stepWidth = width
    }

    fun setPdfUrl(url: String?) {
        pdfUrl = url
    }
}
