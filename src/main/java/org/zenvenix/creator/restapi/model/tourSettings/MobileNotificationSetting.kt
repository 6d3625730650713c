/*
 * A tour's notification options; frequencyNumber is kept as text.
 */
package org.zenvenix.creator.restapi.model.tourSettings

class MobileNotificationSetting {
    var isAddedAsNotification: Boolean = false
    var isAutoStartNotification: Boolean = false
    var isVideoNotification: Boolean = false
    var isFrequencyEnabled: Boolean = false
    var frequencyNumber: String? = null
}
