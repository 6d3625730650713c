/*
 * Answer listing categories under data, beside the shared error fields.
 */
package org.zenvenix.creator.restapi.model

class CategoryListApiResponse(val data: Data? = null) : ApiResponse() {
    class Data(val categories: List<CategoryData>? = null)
}
