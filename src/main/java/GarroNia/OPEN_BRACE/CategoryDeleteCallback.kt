/*
 * Delivers a category delete's reply together with the category that was removed, or an error.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.DeleteCategoryApiResponse

/**
 * Success passes the deleted category with the response; the error message may be null.
 */
interface CategoryDeleteCallback {
    fun onCategoryDeleted(response: DeleteCategoryApiResponse, categoryData: CategoryData)
    fun onError(message: String?)
}
