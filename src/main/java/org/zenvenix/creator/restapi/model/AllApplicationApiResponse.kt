/*
 * Answer listing applications under data, beside the shared error fields.
 */
package org.zenvenix.creator.restapi.model

class AllApplicationApiResponse(val data: Data? = null) : ApiResponse() {
    class Data(val applications: List<ApplicationData>? = null)
}
