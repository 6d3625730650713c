/*
 * Request editing an existing tour; unlike TourPostBody, tour_id, tour_image and
 * translation_required are Int.
 */
package org.zenvenix.creator.restapi.model

data class TourEditBody(
    var tour_id: Int = 0,
    var tour_title: String = "",
    var tour_description: String = "",
    var tour_image: Int = 0,
    var keywords: String? = null,
    var tour_type: String = "",
    var tour_url: String? = null,
    var app_name: String? = null,
    var translation_required: Int = 0,
    var tour_settings: String? = null
)
