/*
 * Body that renames a category and changes its description, by id.
 */
package org.zenvenix.creator.restapi.model

data class EditCategoryBody(var category_id: String = "", var category_title: String = "", var category_description: String = "")
