/*
 * Holds one shared step list; reading it before assignment throws
 * UninitializedPropertyAccessException.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourSteps

object StepsHolder {
    lateinit var steps: List<TourSteps>
}
