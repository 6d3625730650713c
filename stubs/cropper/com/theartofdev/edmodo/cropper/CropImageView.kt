// Stand-in for the Android-Image-Cropper library's CropImageView (see CropImage.kt): shows a
// bitmap with a crop frame that can be moved (drag inside) and resized (drag a corner).
package com.theartofdev.edmodo.cropper

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Only a Context constructor exists, so unlike the library's view, which also takes an
 * AttributeSet, it cannot be inflated from layout XML.
 */
class CropImageView(context: Context) : View(context) {

    /**
     * Only ON is defined, while the library also has OFF and ON_TOUCH and uses ON_TOUCH as its
     * default.
     */
    enum class Guidelines { ON }

    var guidelines = Guidelines.ON
    private var bitmap: Bitmap? = null
    /** Where the bitmap is drawn, and the crop frame, both in view pixels. */
    private val imageRect = RectF()
    private val frame = RectF()
    private var dragCorner = -1
    private var lastX = 0f
    private var lastY = 0f
    private val framePaint = Paint().apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 4f }
    private val linePaint = Paint().apply { color = Color.argb(160, 255, 255, 255); strokeWidth = 2f }
    private val shadePaint = Paint().apply { color = Color.argb(140, 0, 0, 0) }

    fun setImageBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        requestLayout()
        invalidate()
    }

    /** The part of the original bitmap inside the frame. */
    fun getCroppedImage(): Bitmap {
        // Throws when no bitmap has been set, while the library's getCroppedImage returns null
        // then.
        val source = bitmap!!
        if (imageRect.isEmpty) return source
        val scale = source.width / imageRect.width()
        val left = ((frame.left - imageRect.left) * scale).roundToInt().coerceIn(0, source.width - 1)
        val top = ((frame.top - imageRect.top) * scale).roundToInt().coerceIn(0, source.height - 1)
        val width = (frame.width() * scale).roundToInt().coerceIn(1, source.width - left)
        val height = (frame.height() * scale).roundToInt().coerceIn(1, source.height - top)
        return Bitmap.createBitmap(source, left, top, width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val source = bitmap ?: return
        val scale = minOf(w.toFloat() / source.width, h.toFloat() / source.height)
        val dw = source.width * scale
        val dh = source.height * scale
        imageRect.set((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2)
        frame.set(imageRect)
        frame.inset(imageRect.width() / 10, imageRect.height() / 10)
    }

    override fun onDraw(canvas: Canvas) {
        val source = bitmap ?: return
        val dst = Rect()
        imageRect.round(dst)
        canvas.drawBitmap(source, null, dst, null)
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, shadePaint)
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, shadePaint)
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, shadePaint)
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, shadePaint)
        canvas.drawRect(frame, framePaint)
        if (guidelines == Guidelines.ON) {
            for (i in 1..2) {
                val x = frame.left + frame.width() * i / 3
                val y = frame.top + frame.height() * i / 3
                canvas.drawLine(x, frame.top, x, frame.bottom, linePaint)
                canvas.drawLine(frame.left, y, frame.right, y, linePaint)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val corners = listOf(frame.left to frame.top, frame.right to frame.top,
                    frame.left to frame.bottom, frame.right to frame.bottom)
                dragCorner = corners.indexOfFirst { abs(it.first - event.x) < TOUCH && abs(it.second - event.y) < TOUCH }
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - lastX
                val dy = event.y - lastY
                when (dragCorner) {
                    0 -> { frame.left += dx; frame.top += dy }
                    1 -> { frame.right += dx; frame.top += dy }
                    2 -> { frame.left += dx; frame.bottom += dy }
                    3 -> { frame.right += dx; frame.bottom += dy }
                    else -> frame.offset(
                        dx.coerceIn(imageRect.left - frame.left, imageRect.right - frame.right),
                        dy.coerceIn(imageRect.top - frame.top, imageRect.bottom - frame.bottom))
                }
                frame.sort()
                frame.intersect(imageRect)
                lastX = event.x
                lastY = event.y
                invalidate()
            }
        }
        return true
    }

    private companion object {
        const val TOUCH = 48f
    }
}
