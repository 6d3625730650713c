/*
 * An application from the list answer. isSelected stays on the device only: being transient, Gson
 * leaves it out.
 */
package org.zenvenix.creator.restapi.model

data class ApplicationData(var application_id: String? = null, var title: String? = null, var mobileAppId: String? = null) {
    /** Marked in the application list; not part of the answer. */
    @Transient
    @JvmField
    var isSelected: Boolean = false

    fun setSelected(selected: Boolean) {
        isSelected = selected
    }
}
