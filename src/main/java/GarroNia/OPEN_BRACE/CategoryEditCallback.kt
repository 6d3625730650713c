/*
 * Delivers the reply for an edited category, which uses the create reply's type.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.CategoryPostApiResponse

/**
 * Result of a category edit; the error message may be null.
 */
interface CategoryEditCallback {
    fun onSuccess(response: CategoryPostApiResponse)
    fun onError(message: String?)
}
