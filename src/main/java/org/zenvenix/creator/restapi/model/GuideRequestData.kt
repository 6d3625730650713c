/*
 * Request for a page of guides, filtered by application, category, search text, publish state,
 * tour URL and package name.
 */
package org.zenvenix.creator.restapi.model

data class GuideRequestData(
    var organization_id: String?,
    var application_id: String,
    var limit: Int,
    var offset: Int,
    var type: String,
    var search_text: String,
    var category_id: String,
    var published_guides: String?,
    var tour_url: String?,
    var package_name: String
)
