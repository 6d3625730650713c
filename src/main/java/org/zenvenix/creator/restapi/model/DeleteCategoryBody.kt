/*
 * Body naming the category to delete by its id.
 */
package org.zenvenix.creator.restapi.model

data class DeleteCategoryBody(var category_id: String = "")
