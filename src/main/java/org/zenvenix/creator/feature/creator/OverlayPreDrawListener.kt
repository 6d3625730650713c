/*
 * Once the displayed image is measured, it scales an event's bounds from the original screen size
 * onto the image. It then adds a placeholder view at the scaled bounds and schedules
 * OverlayLayoutRunnable 100 ms later.
 */
package org.zenvenix.creator.feature.creator

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import org.zenvenix.creator.R
import org.zenvenix.creator.accessibilityService.EventData

class OverlayPreDrawListener(
 val fragment: EditStepFragment,
 val data: EventData,
 val originalWidth: Int,
 val originalHeight: Int
) : ViewTreeObserver.OnPreDrawListener {

 override fun onPreDraw(): Boolean {
  // Removing itself first makes this run once; otherwise every draw pass would add another view.
  fragment.view?.findViewById<AppCompatImageView>(R.id.iv_viewImage)?.viewTreeObserver?.removeOnPreDrawListener(
   this
  )
  // Measured sizes are known at pre-draw, which is why the scaling happens here.
  fragment.screenHeight = fragment.requireView().findViewById<AppCompatImageView>(R.id.iv_viewImage).measuredHeight
  fragment.screenWidth = fragment.requireView().findViewById<AppCompatImageView>(R.id.iv_viewImage).measuredWidth
  val view = View(fragment.mContext)

  // Scale the event bounds from the original screen size to the displayed image size
  val newX = data.left * fragment.screenWidth / originalWidth
  val newY = data.top * fragment.screenHeight / originalHeight

  // Set the updated position
  view.x = newX.toFloat()
  view.y = newY.toFloat()
  // Right minus left of 300, scaled from width 1080 to 360, gives 300*360/1080 = 100; multiplying
  // first means integer truncation happens only once.
  val newLayoutWidth = (data.right - data.left) * fragment.screenWidth / originalWidth
  val newLayoutHeight = (data.bottom - data.top) * fragment.screenHeight / originalHeight
  val layoutParams = FrameLayout.LayoutParams(
   newLayoutWidth,
   newLayoutHeight
  )
  view.layoutParams = layoutParams
  val isTall = fragment.isTallView(
    originalHeight, data.bottom - data.top)
  val linearLayout = fragment.requireView().findViewById<LinearLayout>(R.id.ll_overlay)
  linearLayout.addView(view)

  // The rect repeats the scaled bounds in image coordinates for the cutout background.
  val rect = Rect(newX, newY, newX + newLayoutWidth, newY + newLayoutHeight)
  Handler(Looper.getMainLooper()).postDelayed(
   OverlayLayoutRunnable(this, view, isTall, rect),
   100
  )
  // Returning true lets the current draw go ahead.
  return true
 }
}
