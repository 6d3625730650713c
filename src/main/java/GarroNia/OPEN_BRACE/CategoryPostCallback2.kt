package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.CategoryPostApiResponse

interface CategoryPostCallback2 {
    fun onCategoryPostLoaded(response: CategoryPostApiResponse)
    fun onError(message: String?)
}
