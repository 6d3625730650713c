/*
 * Tour-delete request; the tour id travels as text.
 */
package org.zenvenix.creator.restapi.model

data class TourDeleteBody(var tour_id: String = "")
