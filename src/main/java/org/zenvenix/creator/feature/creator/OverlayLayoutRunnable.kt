/*
 * After a delay, it shows a tooltip for the target view on the fragment's overlay layout, paints a
 * background with the given rect cut out, and repositions the overlay.
 */
package org.zenvenix.creator.feature.creator

import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout
import org.zenvenix.creator.R

class OverlayLayoutRunnable(
 private val listener: OverlayPreDrawListener,
 private val view: View,
 private val isTall: Boolean,
 private val rect: Rect
) : Runnable {
 override fun run() {
  // If the fragment's view is gone by the time this runs, the lookup yields null and the whole
  // step is skipped.
  val imageView = listener.fragment.view?.findViewById<LinearLayout>(R.id.ll_overlay)

  // Safely access context
  val context = listener.fragment.mContext

  // Ensure both the imageView and context are non-null
  if (imageView != null && context != null) {
   listener.fragment.showTooltip(context, view, imageView, isTall)
   imageView.background = EditStepFragment.CutoutDrawable(context, rect)
   listener.fragment.updateOverlayPosition(
    listener.fragment.getOverlayLeft(),
    listener.fragment.getOverlayTop()
   )
  }
 }
}
