/*
 * Dismisses the given AlertDialog when any view it is attached to is clicked, ignoring which view
 * it was.
 */
package org.zenvenix.creator.feature.creator

import android.view.View
import androidx.appcompat.app.AlertDialog

class StepTitleAlertClickListener(
 private val dialog: AlertDialog
) : View.OnClickListener {
 override fun onClick(v: View?) {
  dialog.dismiss()
 }
}
