/*
 * Shared stateless dialog listener that ignores every button press it receives.
 */
package org.zenvenix.creator.feature.steplist.view

import android.content.DialogInterface

object VideoSizeValidationClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
