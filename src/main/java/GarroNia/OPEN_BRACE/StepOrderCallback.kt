/*
 * Receives a step order update response, or a nullable error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.StepUpdateOrderApiResponse

interface StepOrderCallback {
    fun onStepOrderUpdated(response: StepUpdateOrderApiResponse)
    fun onError(message: String?)
}
