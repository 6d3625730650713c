/*
 * Tour-publish request; tour_id is sent as 0 if none is set.
 */
package org.zenvenix.creator.restapi.model

data class TourPublishBody(var tour_id: Int = 0)
