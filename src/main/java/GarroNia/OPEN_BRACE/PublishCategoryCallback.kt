/*
 * Receives a category publish result with its list position and data, or a nullable error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.PublishCategoryApiResponse

interface PublishCategoryCallback {
    fun onCategoryPublished(
        response: PublishCategoryApiResponse,
        position: Int,
        categoryData: CategoryData
    )
    fun onError(message: String?)
}
