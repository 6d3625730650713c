package org.zenvenix.creator.restapi.model

/**
 * One call-to-action choice listed by ActionAdapter: its icon (drawable id), label and name.
 */
class ActionModel(
    var actionImage: Int,
    var actionLabel: CharSequence?,
    var actionName: String?
)
