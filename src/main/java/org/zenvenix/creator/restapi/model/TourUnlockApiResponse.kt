package org.zenvenix.creator.restapi.model

/** Callers index the messages directly: an unlock answer always carries one. */
class TourUnlockApiResponse(val error: Boolean = false, val code: Int = 0, val message: List<String> = emptyList())
