/*
 * Keeps the title counter and save button in step with typing. On each change it writes the length
 * against Constants.maxDescriptionLength, recolors the counter and refreshes the save button. The
 * callbacks before and after the change do nothing.
 */
package org.zenvenix.creator.feature.tooltip.view

import GarroNia.OPEN_BRACE.Constants
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import org.zenvenix.creator.util.CommonUtil

class TitleTextWatcher(
    private val fragment: CreateToolTipStepFragment,
    private val tvTitleCount: AppCompatTextView,
    private val etTitle: AppCompatEditText,
    private val btOk: AppCompatTextView,
    private val rbTapOnDuctTape: AppCompatCheckBox
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // For example, 12 characters with a maximum of 50 shows "12/50". A null s would show
        // "null/50".
        tvTitleCount.text = "${s?.length}/${Constants.maxDescriptionLength}"
        val text = etTitle.text.toString()
        // The color is worked out from the text of etTitle, not from s.
        CommonUtil.updateCounterColor(
            fragment.mContext,
            text,
            tvTitleCount,
            Constants.maxDescriptionLength
        )
        // The save button is checked again on every keystroke, with the tap checkbox state.
        fragment.updateSaveButtonState(btOk, rbTapOnDuctTape, etTitle.text.toString())
    }

    override fun afterTextChanged(s: Editable?) {}
}
