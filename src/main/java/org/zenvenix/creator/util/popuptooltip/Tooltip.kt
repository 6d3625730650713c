/*
 * Shows a tooltip by adding one full-size layer to the given parent. The layer holds the bubble,
 * which wraps the caller's content, as child 0, and the arrow as child 1 when one is wanted.
 * Builder collects the settings, and build() creates the tooltip and shows it at once. The tooltip
 * keeps that builder and reads its fields on every layout and touch. Each layout of the layer
 * re-runs place(), which measures the anchor against the parent and moves the bubble, the arrow
 * and the highlight. dismiss() runs only once: it takes the layer off the parent and detaches the
 * content.
 */
package org.zenvenix.creator.util.popuptooltip

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Region
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * A tooltip drawn inside a parent view: the content is placed above (gravity 1), below (3) or over
 * the centre (4) of the anchor, with an optional arrow, and stays until dismissed (unless told
 * otherwise, by a tap inside or outside it).
 */
class Tooltip private constructor(private val builder: Builder) {

    private val context: Context = builder.context
    private val layer = Layer(context)
    private val bubble = Bubble(context)
    private var dismissed = false

    val contentView: View? get() = builder.content

    var tag: Any?
        get() = layer.tag
        set(value) {
            layer.tag = value
        }

    fun getAnchorView(): View? = builder.anchor

    fun dismiss() {
        if (dismissed) return
        dismissed = true
        (layer.parent as? ViewGroup)?.removeView(layer)
        bubble.removeAllViews()
        builder.listener?.onDismiss()
    }

    private fun show() {
        val parent = builder.parent ?: return
        val content = builder.content ?: return
        (content.parent as? ViewGroup)?.removeView(content)
        // The content has already been taken off any parent it still had, such as an earlier
        // tooltip's bubble, because a view can have only one parent and addView would throw
        // otherwise.
        bubble.addView(content)
        builder.offset.background?.let { bubble.background = it }
        layer.addView(bubble, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        if (builder.showArrow && builder.gravity != 4) {
            layer.addView(Arrow(context), FrameLayout.LayoutParams(builder.offset.arrowWidth, builder.offset.arrowHeight))
        }
        // The layer covers the parent whatever kind of ViewGroup it is: it is moved back to the
        // parent's origin each time it is laid out.
        layer.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            v.translationX = -v.left.toFloat()
            // For example, in a vertical LinearLayout that lays the layer out at top 500,
            // translationY becomes -500, so the layer's 0,0 lines up with the parent's.
            v.translationY = -v.top.toFloat()
            // Sizes are known only after layout, so placement runs here rather than in show(), and
            // it repeats whenever the parent lays the layer out again.
            place()
        }
        parent.addView(layer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        if (builder.animated) {
            bubble.alpha = 0f
            bubble.animate().alpha(1f).setDuration(200).start()
        }
    }

    /** The anchor's bounds in the layer's coordinates. */
    private fun anchorRect(): Rect {
        val anchor = builder.anchor ?: return Rect()
        val a = IntArray(2)
        val p = IntArray(2)
        anchor.getLocationOnScreen(a)
        (builder.parent ?: layer).getLocationOnScreen(p)
        // Both positions are on screen, so their difference is the anchor's offset inside the
        // parent: an anchor at (300, 800) in a parent at (0, 200) gives a rect starting at (300,
        // 600). The layer is translated to the parent's origin, so this also holds in layer
        // coordinates.
        val left = a[0] - p[0]
        val top = a[1] - p[1]
        return Rect(left, top, left + anchor.width, top + anchor.height)
    }

    private fun place() {
        val rect = anchorRect()
        val arrowH = if (layer.childCount > 1) builder.offset.arrowHeight else 0
        val w = bubble.width
        val h = bubble.height
        // Centres the bubble on the anchor and keeps it inside the layer: an anchor centre of 100,
        // a width of 400 and no offset give x = -100, which is clamped to 0. coerceAtLeast(0)
        // keeps the upper bound from going negative when the bubble is wider than the layer, where
        // coerceIn would throw.
        val x = (rect.centerX() - w / 2 + builder.offset.offsetX)
            .coerceIn(0, (layer.width - w).coerceAtLeast(0))
        // Above the anchor, the bubble ends arrowH + offsetY over it: top 600, height 200, arrow
        // 20 and offsetY 0 give y = 380. Any gravity other than 1 or 4 is placed below.
        val y = when (builder.gravity) {
            1 -> rect.top - h - arrowH - builder.offset.offsetY
            4 -> rect.centerY() - h / 2
            else -> rect.bottom + arrowH + builder.offset.offsetY
        }
        bubble.x = x.toFloat()
        bubble.y = y.toFloat()
        if (layer.childCount > 1) {
            val arrow = layer.getChildAt(1)
            // The arrow is centred on the anchor, not on the bubble, so it still points at the
            // anchor when the bubble has been pushed against an edge.
            arrow.x = (rect.centerX() - builder.offset.arrowWidth / 2).toFloat()
            arrow.y = (if (builder.gravity == 1) y + h else y - arrowH).toFloat()
            arrow.rotation = if (builder.gravity == 1) 180f else 0f
        }
        layer.highlight = if (builder.highlight) rect else null
    }

    /** Full-size layer behind the bubble: it catches touches outside the content (a highlighted anchor keeps its own). */
    @SuppressLint("ViewConstructor")
    private inner class Layer(context: Context) : FrameLayout(context) {
        /**
         * The anchor rect to leave undimmed, or null for no dimming. FrameLayout skips onDraw
         * while willNotDraw is set, so drawing is switched on only when there is something to dim.
         */
        var highlight: Rect? = null
            set(value) {
                field = value
                setWillNotDraw(value == null)
                invalidate()
            }
        private val paint = Paint().apply { color = Color.argb(150, 0, 0, 0) }

        override fun onDraw(canvas: Canvas) {
            val rect = highlight ?: return
            canvas.save()
            // DIFFERENCE cuts the anchor rect out of the clip, so drawPaint dims everything except
            // the anchor; restore drops the clip before the children draw.
            canvas.clipPath(Path().apply { addRect(rect.left.toFloat(), rect.top.toFloat(),
                rect.right.toFloat(), rect.bottom.toFloat(), Path.Direction.CW) }, Region.Op.DIFFERENCE)
            canvas.drawPaint(paint)
            canvas.restore()
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Only touches that no child took arrive here, and the bubble takes all of its own, so
            // these fall outside it. A down inside the highlighted anchor does not count as
            // outside. With no highlight the check is never true, so every outside down dismisses.
            if (event.action == MotionEvent.ACTION_DOWN && builder.dismissOnOutsideTouch &&
                highlight?.contains(event.x.toInt(), event.y.toInt()) != true) dismiss()
            // When modal, the layer keeps the gesture; otherwise the down goes on to the views
            // under the layer, such as the highlighted anchor.
            return builder.modal
        }
    }

    /** Holds the content; it keeps every touch that lands on it. */
    private inner class Bubble(context: Context) : FrameLayout(context) {
        /**
         * With clickable off, the bubble takes every touch from its content except touches on a
         * visible next or close button, which still reach their own views.
         */
        override fun onInterceptTouchEvent(event: MotionEvent): Boolean =
            !builder.clickable && !hits(builder.nextButton, event) && !hits(builder.closeButton, event)

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP && builder.dismissOnInsideTouch) dismiss()
            return true
        }

        private fun hits(view: View?, event: MotionEvent): Boolean {
            if (view == null || !view.isShown) return false
            val v = IntArray(2)
            val b = IntArray(2)
            view.getLocationOnScreen(v)
            getLocationOnScreen(b)
            // The event is in bubble coordinates, and adding the bubble's screen position makes it
            // comparable with the view's: a bubble at (100, 500) and an event at (30, 40) give
            // (130, 540).
            val x = event.x + b[0]
            val y = event.y + b[1]
            return x >= v[0] && x < v[0] + view.width && y >= v[1] && y < v[1] + view.height
        }
    }

    /** A triangle pointing up; it is turned over for tooltips above the anchor. */
    private inner class Arrow(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = builder.offset.arrowColor }

        override fun onDraw(canvas: Canvas) {
            val path = Path()
            path.moveTo(width / 2f, 0f)
            path.lineTo(width.toFloat(), height.toFloat())
            path.lineTo(0f, height.toFloat())
            path.close()
            canvas.drawPath(path, paint)
        }
    }

    interface TooltipListener {
        fun onDismiss()
    }

    /** Arrow size and colour, and the shift of the content away from the anchor. */
    class TooltipOffset(
        val arrowWidth: Int,
        val arrowHeight: Int,
        val arrowColor: Int,
        val offsetX: Int = 0,
        val offsetY: Int = 0,
        val background: Drawable? = null
    )

    class Builder(val context: Context) {
        internal var anchor: View? = null
        internal var gravity = 3
        internal var content: View? = null
        internal var parent: ViewGroup? = null
        internal var nextButton: View? = null
        internal var closeButton: View? = null
        internal var showArrow = true
        internal var highlight = false
        internal var clickable = true
        internal var animated = false
        internal var modal = false
        internal var dismissOnInsideTouch = true
        internal var dismissOnOutsideTouch = true
        internal var listener: TooltipListener? = null
        /**
         * The default arrow is 0 by 0, so it takes no space and shows nothing until offset() gives
         * it a size.
         */
        internal var offset = TooltipOffset(0, 0, Color.WHITE)

        /**
         * Gravity 1 is above the anchor, 4 is over its centre, and 3 (the default) or any other
         * value is below.
         */
        fun anchor(view: View, gravity: Int) = apply { anchor = view; this.gravity = gravity }
        fun content(view: View) = apply { content = view }
        fun parent(view: ViewGroup) = apply { parent = view }
        fun nextButton(view: View) = apply { nextButton = view }
        fun closeButton(view: View) = apply { closeButton = view }
        fun showArrow(show: Boolean) = apply { showArrow = show }
        fun highlight(enable: Boolean) = apply { highlight = enable }
        fun clickable(enable: Boolean) = apply { clickable = enable }
        fun animated(enable: Boolean) = apply { animated = enable }
        fun modal(enable: Boolean) = apply { modal = enable }
        fun dismissOnInsideTouch(enable: Boolean) = apply { dismissOnInsideTouch = enable }
        fun dismissOnOutsideTouch(enable: Boolean) = apply { dismissOnOutsideTouch = enable }
        fun listener(tooltipListener: TooltipListener) = apply { listener = tooltipListener }
        fun offset(tooltipOffset: TooltipOffset) = apply { offset = tooltipOffset }

        /** Shows the tooltip; null when no parent or content was given. */
        fun build(): Tooltip? {
            if (parent == null || content == null) return null
            return Tooltip(this).also { it.show() }
        }
    }
}
