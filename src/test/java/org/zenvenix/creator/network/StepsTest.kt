/*
 * Saves, deletes and reorders the steps of tour 31 through the repositories the editors and step
 * list use, then reads the backend's steps table to check what was stored. Every test starts
 * signed in. steps() turns the table into an ordered list of "id:title" strings, so each test
 * compares the whole tour at once.
 */
package org.zenvenix.creator.network

import GarroNia.OPEN_BRACE.StepDeleteResponseInterface
import GarroNia.OPEN_BRACE.StepOrderCallback
import GarroNia.OPEN_BRACE.StepPostCallback
import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.zenvenix.creator.BackendRule
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.postStep.StepDataRepository
import org.zenvenix.creator.feature.steplist.StepDeleteRepository
import org.zenvenix.creator.feature.steplist.StepUpdateOrderRepository
import org.zenvenix.creator.restapi.model.*

/** Step jobs through the repositories the step editors and the step list use. */
@RunWith(RobolectricTestRunner::class)
class StepsTest {
    @get:Rule val rule = BackendRule()
    private val context = RuntimeEnvironment.getApplication()

    // Every step call needs a signed-in session, so this runs before each test.
    @Before fun signIn() { rule.signIn() }

    /** The stored steps of tour 31 in their order, as "id:title". */
    private fun steps() = rule.backend.table("steps").map { it as JsonObject }.filter { it["tour_id"].asString == "31" }
        .sortedBy { it["step_order"].asInt }.map { it["step_id"].asString + ":" + it["step_title"].asString }

    // update picks submitStepAlternate and otherwise submitStep; the result is "ok" on success or
    // the message passed to onError.
    private fun post(update: Boolean, body: StepPostBody): String {
        var outcome: String? = null
        StepDataRepository(context).apply {
            setResponseListener(object : StepPostCallback {
                override fun onSuccess(stepPostApiResponse: StepPostApiResponse) { outcome = "ok" }
                override fun onError(message: String?) { outcome = message }
            })
            if (update) submitStepAlternate(body) else submitStep(body)
        }
        return awaitMain { outcome }
    }

    @Test
    fun aStepIsAddedLastAndUpdatedInPlace() {
        // A new step goes to the end of the tour; new rows get ids from 1000 upward, so it shows
        // up as 1000:Publish after 43.
        assertEquals("ok", post(false, StepPostBody(tour_id = 31, step_title = "Publish", step_type = "image")))
        // Updating step 41 keeps its id and its place in the order and changes only the title.
        assertEquals("ok", post(true, StepPostBody(step_id = "41", tour_id = 31, step_title = "Open it", step_type = "image")))
        assertEquals(listOf("41:Open it", "42:Sign in", "43:Watch", "1000:Publish"), steps())
        // An unknown tour id is answered with the server's message through onError.
        assertEquals("Guide not found", post(false, StepPostBody(tour_id = 99, step_title = "Lost")))
    }

    @Test
    fun deleteRemovesTheStep() {
        var deleted: String? = null
        StepDeleteRepository(context).apply {
            setResponseInterface(object : StepDeleteResponseInterface {
                // The callback receives the id given to deleteStep, and the test compares it with
                // "42".
                override fun onStepDeleted(stepDeleteApiResponse: StepDeleteApiResponse, stepId: String) { deleted = stepId }
                override fun onError(message: String?) = throw AssertionError(message)
            })
        }.deleteStep("42", StepDeleteBody(42))
        assertEquals("42", awaitMain { deleted })
        // After 42 is removed, the remaining steps keep their order.
        assertEquals(listOf("41:Open the app", "43:Watch"), steps())
    }

    @Test
    fun reorderStoresTheNewOrder() {
        var updated: StepUpdateOrderApiResponse? = null
        StepUpdateOrderRepository(context).apply {
            setResponseInterface(object : StepOrderCallback {
                override fun onStepOrderUpdated(response: StepUpdateOrderApiResponse) { updated = response }
                override fun onError(message: String?) = throw AssertionError(message)
            })
        }.updateOrder(StepUpdateOrderBody().apply {
            tour_id = "31"
            // step_order comes from the list position starting at 1, so 43 gets 1, 41 gets 2 and
            // 42 gets 3.
            json = JSONArray(listOf("43", "41", "42").mapIndexed { i, id -> JSONObject().put("step_id", id).put("step_order", i + 1) })
        })
        // Only the arrival of a response is awaited; its content is not checked, and the table
        // read below does the checking.
        awaitMain { updated }
        assertEquals(listOf("43:Watch", "41:Open the app", "42:Sign in"), steps())
    }
}
