/*
 * Saves the task's bitmap through CommonUtil.saveBitmapToCache and hands the result to the
 * fragment's showBitmap, then builds the overlay highlight from the same bitmap.
 */
package org.zenvenix.creator.feature.tooltip.view

import org.zenvenix.creator.util.CommonUtil

class BitmapApplyTask(private val task: BitmapTask) : Runnable {
    override fun run() {
        val fragment = task.fragment
        fragment.showBitmap(
            CommonUtil.saveBitmapToCache(
                fragment.mContext,
                task.bitmap
            )
        )
        // The eventData!! check throws if eventData is null, and by then showBitmap has already
        // run.
        fragment.setupOverlayHighlight(
            task.bitmap,
            fragment.eventData!!
        )
    }
}
