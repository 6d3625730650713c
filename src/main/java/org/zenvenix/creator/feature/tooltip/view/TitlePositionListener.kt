package org.zenvenix.creator.feature.tooltip.view

import org.zenvenix.creator.feature.tooltip.view.adapter.ICSDKSmartTipTitlePositionAdapter

class TitlePositionListener(private val fragment: CreateToolTipStepFragment) :
    ICSDKSmartTipTitlePositionAdapter.PositionSelectListener {
    override fun onSelected(selectedIconPosition: String?) {
        // A null selection is ignored and the earlier title position is kept.
        selectedIconPosition?.let { fragment.setTitlePosition(it) }
    }
}
