/*
 * Pairs a fragment with a bitmap, and run hands both straight to BitmapApplyTask on the calling
 * thread.
 */
package org.zenvenix.creator.feature.tooltip.view

import android.graphics.Bitmap

class BitmapTask(val fragment: CreateToolTipStepFragment, val bitmap: Bitmap) : Runnable {
    override fun run() {
        BitmapApplyTask(this).run()
    }
}
