package org.zenvenix.creator.feature.tooltip.view

import org.zenvenix.creator.util.CommonUtil

class BitmapApplyTask(private val task: BitmapTask) : Runnable {
    override fun run() {
        val f = task.fragment
        // The bitmap is cached and shown before the overlay is built from it.
        f.showBitmap(
            CommonUtil.saveBitmapToCache(
                f.mContext,
                task.bitmap
            )
        )
        // eventData must be set before this runs, or the !! throws.
        f.setupOverlayHighlight(
            task.bitmap,
            f.eventData!!
        )
    }
}
