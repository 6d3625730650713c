/*
 * A click listener that only dismisses its dialog and ignores the clicked view.
 */
package org.zenvenix.creator.feature.tooltip.view

import android.view.View
import androidx.appcompat.app.AlertDialog

class StepTitleDismissClickListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
