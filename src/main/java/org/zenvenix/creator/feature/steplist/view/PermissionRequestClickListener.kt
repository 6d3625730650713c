/*
 * Runs the optional callback only when the dialog's positive button is pressed; other buttons, or
 * a null callback, do nothing.
 */
package org.zenvenix.creator.feature.steplist.view

import android.content.DialogInterface

class PermissionRequestClickListener(private val function: (() -> Unit)?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        function?.let {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                it()
            }
        }
    }
}
