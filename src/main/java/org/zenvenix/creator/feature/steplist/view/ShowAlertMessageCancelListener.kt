/*
 * Cancels the clicked dialog on any button, which also fires any cancel listener set on it.
 */
package org.zenvenix.creator.feature.steplist.view

import android.content.DialogInterface

object ShowAlertMessageCancelListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.cancel()
    }
}
