/*
 * Passes a title position chosen in the adapter on to the fragment, and drops null selections
 * without calling it.
 */
package org.zenvenix.creator.feature.tooltip.view

import org.zenvenix.creator.feature.tooltip.view.adapter.ICSDKSmartTipTitlePositionAdapter

class TitlePositionListener(private val fragment: CreateToolTipStepFragment) :
    ICSDKSmartTipTitlePositionAdapter.PositionSelectListener {
    override fun onSelected(selectedTitlePosition: String?) {
        selectedTitlePosition?.let { fragment.setTitlePosition(it) }
    }
}
