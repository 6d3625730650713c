/*
 * Receives the reply for a created category, or an error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.CategoryPostApiResponse

interface CategoryCreateCallback {
    fun onCategoryCreated(response: CategoryPostApiResponse)
    fun onError(message: String?)
}
