/*
 * Request reordering a tour's steps.
 */
package org.zenvenix.creator.restapi.model

import com.google.gson.annotations.SerializedName
import org.json.JSONArray

/** json: the steps in their new order, [{step_id, step_order}], sent as JSON text. */
class StepUpdateOrderBody {
    var tour_id: String = ""
    @SerializedName("json")
    private var jsonText: String = "[]"
    /**
     * Has no backing field: each get parses a new array, so edits count only once the array is
     * assigned back.
     */
    var json: JSONArray
        get() = JSONArray(jsonText)
        set(value) {
            jsonText = value.toString()
        }
}
