/*
 * Reacts to the title checkbox. It shows or hides the title input fields through the fragment, and
 * turns the title position list and its adapter on or off to match. Last, it asks the fragment to
 * refresh the save button from the current title text.
 */
package org.zenvenix.creator.feature.tooltip.view

import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.feature.tooltip.view.adapter.ICSDKSmartTipTitlePositionAdapter

class TitleCheckChangeListener(
    private val fragment: CreateToolTipStepFragment,
    private val etTitle: AppCompatEditText,
    private val tvTitleCount: AppCompatTextView,
    private val viewEtTitle: View,
    private val tvAlertMessageTitle: View,
    private val rvPosition : RecyclerView,
    private val titlePositionAdapter: ICSDKSmartTipTitlePositionAdapter,
    private val btOk: AppCompatTextView,
    private val rbTapOnDuctTape: AppCompatCheckBox
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Both branches pass isChecked on to toggleFieldVisibility, so only the enabled flag for
        // the position list differs. Checked allows position picking, and unchecked blocks it.
        if (isChecked) {
            fragment.toggleFieldVisibility(
                etTitle,
                tvTitleCount,
                viewEtTitle,
                tvAlertMessageTitle,
                isChecked
            )
            rvPosition.isEnabled = true
            titlePositionAdapter.setEnabledAndNotify(true)
        } else {
            fragment.toggleFieldVisibility(
                etTitle,
                tvTitleCount,
                viewEtTitle,
                tvAlertMessageTitle,
                isChecked
            )
            rvPosition.isEnabled = false
            titlePositionAdapter.setEnabledAndNotify(false)
        }
        // This runs after either branch, so the save button follows both the new checkbox state
        // and the text now typed.
        fragment.updateSaveButtonState(btOk, rbTapOnDuctTape, etTitle.text.toString())
    }
}
