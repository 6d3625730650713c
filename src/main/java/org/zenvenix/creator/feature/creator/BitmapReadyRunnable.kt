/*
 * Carries a fragment and a bitmap, and hands the actual work to BitmapReadyTask when run.
 */
package org.zenvenix.creator.feature.creator

import android.graphics.Bitmap

class BitmapReadyRunnable(
 val fragment: EditStepFragment,
 val bitmap: Bitmap
) : Runnable {
 override fun run() {
  val bitmapTask = BitmapReadyTask(this)
  bitmapTask.run()
 }
}
