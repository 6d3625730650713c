/*
 * Tour-unlock request; tour_id is sent as 0 if none is set.
 */
package org.zenvenix.creator.restapi.model

data class TourUnlockBody(var tour_id: Int = 0)
