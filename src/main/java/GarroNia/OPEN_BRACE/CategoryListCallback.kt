/*
 * Receives the loaded categories (entries may be null), or a session-end notice, or an error.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.CategoryData

/**
 * Result of a category list request; onSessionExpired: code 1007.
 */
interface CategoryListCallback {
    fun onCategoriesLoaded(categoryDataList: List<CategoryData?>)
    fun onSessionExpired()
    fun onError(message: String?)
}
