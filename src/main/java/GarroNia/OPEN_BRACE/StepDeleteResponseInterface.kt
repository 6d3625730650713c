package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.StepDeleteApiResponse

/**
 * Success passes the id of the deleted step; the error message may be null.
 */
interface StepDeleteResponseInterface {
    fun onStepDeleted(stepDeleteApiResponse: StepDeleteApiResponse, stepId: String)
    fun onError(message: String?)
}
