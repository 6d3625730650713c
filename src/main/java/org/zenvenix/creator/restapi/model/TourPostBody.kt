/*
 * Request creating a tour; tour_image and set_private travel as text and both default to "0".
 */
package org.zenvenix.creator.restapi.model

data class TourPostBody(
    var category_id: Int = 0,
    var tour_title: String = "",
    var tour_description: String = "",
    var tour_image: String = "0",
    var keywords: String? = null,
    var set_private: String = "0",
    var tour_type: String = "",
    var tour_url: String? = null,
    var app_name: String? = null,
    var tour_settings: String? = null
) {
    /**
     * Does the same as assigning the set_private property.
     */
    fun set_private(value: String) {
        set_private = value
    }
}
