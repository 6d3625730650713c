/*
 * On click, shows the duct tape title info text through ActivityHolder, using the fragment's info
 * icon and the given anchor view.
 */
package org.zenvenix.creator.feature.tooltip.view

import GarroNia.OPEN_BRACE.ActivityHolder
import android.view.View
import android.view.ViewGroup
import org.zenvenix.creator.R

class DuctTapeTitleInfoClickListener(
    private val fragment: CreateToolTipStepFragment,
    private val anchorView: View?
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // anchorView must be a non-null ViewGroup, or the cast throws before anything is shown.
        ActivityHolder().showInfo(
            fragment.mContext,
            fragment.icDuctTapeTitleInfo,
            anchorView as ViewGroup,
            fragment.getString(R.string.ipsdk_duct_tape_title_info)
        )
    }
}
