/*
 * Body for a new category; by default parent_id is "0" and title and description are empty.
 */
package org.zenvenix.creator.restapi.model

data class CategoryPostBody(
    var application_id: String = "",
    var parent_id: String = "0",
    var category_title: String = "",
    var category_description: String = ""
)
