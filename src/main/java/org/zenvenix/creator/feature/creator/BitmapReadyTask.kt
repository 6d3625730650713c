package org.zenvenix.creator.feature.creator

import org.zenvenix.creator.util.CommonUtil

class BitmapReadyTask(
 private val runnable: BitmapReadyRunnable
) : Runnable {
 /**
  * The bitmap is cached before either branch, so capturedImagePath is set for both.
  */
 override fun run() {
  val fragment = runnable.fragment
  fragment.apply {
   capturedImagePath =
    CommonUtil.saveBitmapToCache(mContext, runnable.bitmap)
   if (isDirectUpload()) {
    uploadSelectedImage()
   } else {
    // eventData must be non-null here, or !! throws.
    processBitmap(runnable.bitmap, eventData!!)
   }
  }
 }
}
