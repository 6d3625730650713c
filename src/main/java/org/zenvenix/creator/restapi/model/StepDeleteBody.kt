/*
 * Step-delete request; step_id is sent as 0 if none is set.
 */
package org.zenvenix.creator.restapi.model

data class StepDeleteBody(var step_id: Int = 0)
