package org.zenvenix.creator.restapi.model

import java.io.Serializable

/**
 * A tooltip step's settings. type: "guidance" (an icon with a tip) or "disableElement" (a duct
 * tape over the target, colour disableElement, opacity in tenths).
 */
data class ICSDKSmartTipInfo(
    var type: String? = null,
    var guidanceMessage: String? = null,
    var smartTipIcon: String = "",
    var smartTipIconPosition: String = "",
    var smartTipDisplayOn: String? = null,
    var smartTipTitlePosition: String? = null,
    var showDuctTapeOnClick: Boolean = false,
    var ductTapeOpacity: Int = 10,
    var disableElement: String = "",
    var ductTapeDescription: String? = null
) : Serializable
