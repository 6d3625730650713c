package org.zenvenix.creator.feature.imageStep.view.fragment

import android.os.Handler
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import com.google.gson.reflect.TypeToken
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.imageStep.view.adpter.DrawOptionAdapter
import org.zenvenix.creator.restapi.model.ShapeHolderDTO

class ImageEditorFragment : Fragment() {

    class ShapeOptionListener(private val outer: ImageEditorFragment) :
        DrawOptionAdapter.OnDrawOptionSelectedListener {
        override fun onOptionSelected(option: Int) {

            // Every option except title hides the open panels first, so at most one of the blur
            // and opacity panels is visible. The title dialog leaves the panels as they are.
            if (option != R.drawable.ic_ipsdk_title) {
                outer.hideOptionPanels()
            }

            // Each shape option sets a fixed mode number. The title and color options open a
            // dialog and leave the mode unchanged.
            if (option == R.drawable.ic_ipsdk_rectangle) {
                outer.setShapeMode(2)
            } else if (option == R.drawable.ic_ipsdk_circle) {
                outer.setShapeMode(3)
            } else if (option == R.drawable.ic_ipsdk_rounded_rectangle) {
                outer.setShapeMode(4)
            } else if (option == R.drawable.ic_ipsdk_blur) {
                outer.setShapeMode(5)
                outer.blurContainer!!.visibility = View.VISIBLE
            } else if (option == R.drawable.ic_ipsdk_opacity) {
                outer.setShapeMode(7)
                outer.opacityContainer!!.visibility = View.VISIBLE
            } else if (option == R.drawable.ic_ipsdk_title) {
                outer.showTitleDialog()
            } else if (option == R.drawable.ic_ipsdk_color_png) {
                outer.showColorPicker()
            }
        }
    }

    /**
     * Subclassing TypeToken keeps the generic type ShapeHolderDTO for Gson at runtime.
     */
    class ShapeHolderTypeTokenA : TypeToken<ShapeHolderDTO>()

    class ShapeHolderTypeTokenB : TypeToken<ShapeHolderDTO>()

    class ShapeHolderTypeTokenC : TypeToken<ShapeHolderDTO>()

    class BottomPositionRunnable(private val outer: ImageEditorFragment) : Runnable {
        override fun run() {
            // A "bottom" step puts the title at the bottom edge of the container; any other value
            // puts it at the top. For example, a container 1000 high and a title 80 high give y =
            // 920.
            if (outer.stepData!!.step_title == "bottom") {
                outer.titleView!!.y = (outer.mainContainer!!.height - outer.titleView!!.height).toFloat()
            } else {
                outer.titleView!!.y = 0f
            }
        }
    }

    class MeasureOnPreDrawListener(private val outer: ImageEditorFragment) :
        ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // The listener removes itself first so it runs only once. If it ran again, the holders
            // would be rescaled a second time.
            outer.imageView!!.viewTreeObserver.removeOnPreDrawListener(this)
            outer.canvasHeight = outer.imageView!!.measuredHeight
            outer.canvasWidth = outer.imageView!!.measuredWidth

            // Gives the container the image's measured size, so shapes are placed in the same
            // space as the image.
            val params = LinearLayout.LayoutParams(
                outer.canvasWidth,
                outer.canvasHeight
            )

            outer.mainContainer?.layoutParams = params

            val dto: ShapeHolderDTO? = outer.stepSettings
            if (dto == null) {
                // Returning false cancels this draw pass. Both exits do the same.
                return false
            }

            if (outer.titleView != null) {
                val originalTitleColor: Int = dto.titleTextColor.color
                outer.titleView?.setTextColor(originalTitleColor)
            }

            // Converts every holder's position and size from the saved canvas_width and
            // canvas_height to the new canvas, changing each holder in place.
            var i = 0
            val n: Int = dto.shapeHolders.size
            while (i < n) {
                var shapeHolder = dto.shapeHolders.get(i)
                val newLeft: Float = outer.rescaleX(
                    shapeHolder.left,
                    dto.canvas_width
                )
                val newTop: Float = outer.rescaleY(
                    shapeHolder.top,
                    dto.canvas_height
                )
                val newWidth: Float = outer.rescaleWidth(
                    shapeHolder.width,
                    dto.canvas_width
                )
                val newHeight: Float = outer.rescaleHeightValue(
                    shapeHolder.height, dto.canvas_height
                )

                val newRight: Float = outer.rescaleX(
                    shapeHolder.right, dto.canvas_width
                )
                val newBottom: Float = outer.rescaleY(
                    shapeHolder.bottom, dto.canvas_height
                )
                val newTooltipHeight: Float = outer.rescaleHeight(
                    shapeHolder.tooltipHeight, dto.canvas_height
                )

                shapeHolder.left = newLeft
                shapeHolder.top = newTop
                shapeHolder.right = newRight
                shapeHolder.bottom = newBottom
                shapeHolder.tooltipHeight = newTooltipHeight
                shapeHolder.width = newWidth
                shapeHolder.height = newHeight

                // dto is the same object as stepSettings, so restoreSettings below receives the
                // rescaled holders.
                dto.shapeHolders.set(i, shapeHolder)
                i++
            }


            if (outer.stepSettings != null) {
                outer.restoreSettings(
                    outer.stepSettings!!
                )
            }

            return false
        }
    }

    var opacitySeekListener: SeekBar.OnSeekBarChangeListener =
        object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Each progress change posts its own refresh 100 ms later. Earlier posts are not
                // cancelled.
                Handler().postDelayed(object : Runnable {
                    override fun run() {

                        refreshCanvas()

                    }
                }, 100)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        }
}
