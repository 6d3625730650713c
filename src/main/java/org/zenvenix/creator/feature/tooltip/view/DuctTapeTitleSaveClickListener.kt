/*
 * Handles the save button of the duct tape dialog. It always stores the trimmed step title first.
 * If the tap checkbox is on, it checks the title, then applies it and redraws the smart tip. If
 * the checkbox is off, it clears the title and removes the tooltip. Last, it records the checkbox
 * state and rebuilds the step settings JSON.
 */
package org.zenvenix.creator.feature.tooltip.view

import GarroNia.OPEN_BRACE.Constants
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import org.zenvenix.creator.R

class DuctTapeTitleSaveClickListener(
    private val fragment: CreateToolTipStepFragment,
    private val etStepTitle: AppCompatEditText,
    private val rbTapOnDuctTape: AppCompatCheckBox,
    private val etTitle: AppCompatEditText,
    private val dialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.setDuctTapeTitle(etStepTitle.text?.trim().toString())

        if (rbTapOnDuctTape.isChecked) {
            // A blank title, such as "   ", shows the validation toast and leaves the dialog open,
            // so the user can fix it.
            if (etTitle.text.toString().trim().isEmpty()) {
                Toast.makeText(
                    fragment.mContext,
                    fragment.getString(R.string.duct_tape_message_validation),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                fragment.title = etTitle.text?.trim().toString()
                // The settings are rebuilt with the new title before showSmartTipView redraws the
                // tip.
                fragment.tourStep?.step_settings = fragment.buildSmartTipJson()

                fragment.showSmartTipView(
                    fragment.mContext,
                    fragment.targetView,
                    false,
                    fragment.iconPosition,
                    fragment.titlePosition
                )
                dialog.dismiss()
            }
        } else {
            dialog.dismiss()
            val rootView = fragment.requireView()
            val fullImage = rootView.findViewById<RelativeLayout>(R.id.rl_fullimage)
            // The tooltip is found by Constants.tooltipTag inside rl_fullimage. If none is there,
            // only the title is cleared.
            val tooltipView = fullImage.findViewWithTag<View>(Constants.tooltipTag)
            fragment.title = ""
            if (tooltipView != null) {
                fullImage.removeView(tooltipView)
            }
        }

        // This runs on every path, including a failed check, so the tap flag and the settings JSON
        // always follow the checkbox.
        fragment.setDuctTapeOnClick(rbTapOnDuctTape.isChecked)
        fragment.tourStep?.step_settings = fragment.buildSmartTipJson()
    }
}
