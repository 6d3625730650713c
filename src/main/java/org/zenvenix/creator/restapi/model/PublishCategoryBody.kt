package org.zenvenix.creator.restapi.model

/** publish: "1" publishes, "0" unpublishes. */
data class PublishCategoryBody(var category_id: String = "", var publish: String = "")
