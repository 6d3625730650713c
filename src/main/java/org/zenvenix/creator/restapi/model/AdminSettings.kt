/*
 * Maps the admin settings JSON; through the Gson annotation, the property languageSetting is
 * filled from the language_settings key.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName

/** The organization's admin settings JSON: {"language_settings": {"default": {language, voice}}}. */
class AdminSettings {
    @SerializedName("language_settings")
    var languageSetting: AdminLanguageSettings? = null

    fun setLanguageSettings(settings: AdminLanguageSettings?) {
        languageSetting = settings
    }
}
