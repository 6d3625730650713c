/*
 * Draws a tooltip bubble inside a parent view and keeps it next to an anchor view. Builder
 * collects the options. Its show creates the tip, moves the content into it, adds an optional
 * dimming overlay and the tip to the parent, then repositions the tip on every layout. The arrow
 * side drives padding, the bubble box and placement, so all three must agree. hide removes what
 * show added.
 */
package org.zenvenix.creator.util.popuptooltip

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * A smart tip: a rounded bubble holding a content view, placed next to an anchor (0 left, 1 top,
 * 2 right, 3 bottom) inside a parent view, with an arrow towards the anchor.
 */
@SuppressLint("ViewConstructor")
class SmartTipView private constructor(context: Context, private val builder: Builder) : LinearLayout(context) {

    /**
     * One paint serves both bubble and arrow, so they share tipConfig.color.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = builder.tipConfig.color }
    private var overlay: View? = null
    /**
     * Zero when the arrow is off or arrowHeight is 0, which removes both the arrow padding and the
     * arrow drawing.
     */
    private val arrowSize get() = if (builder.arrowEnabled) builder.tipConfig.arrowHeight else 0

    init {
        // LinearLayout skips onDraw by default; without this no bubble would be drawn.
        setWillNotDraw(false)
        if (builder.shadowEnabled) elevation = 8f
    }

    fun hide() {
        (parent as? ViewGroup)?.removeView(this)
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        // Frees the content view so it can be added to another parent.
        removeAllViews()
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Room for the arrow is kept on the side that faces the anchor. The View constructor may
        // call this before the builder is set.
        @Suppress("SENSELESS_COMPARISON")
        if (builder == null) return super.setPadding(left, top, right, bottom)
        val a = arrowSize
        // Example: position 3 with arrowHeight 20 turns setPadding(0, 0, 0, 0) into a top padding
        // of 20.
        super.setPadding(
            left + if (builder.position == 2) a else 0, top + if (builder.position == 3) a else 0,
            right + if (builder.position == 0) a else 0, bottom + if (builder.position == 1) a else 0
        )
    }

    override fun onDraw(canvas: Canvas) {
        val a = arrowSize.toFloat()
        // Leaves an arrow-sized strip on the anchor side: width 200, height 100, position 1 and
        // arrowHeight 20 give the box (0, 0, 200, 80).
        val box = RectF(
            if (builder.position == 2) a else 0f, if (builder.position == 3) a else 0f,
            width - if (builder.position == 0) a else 0f, height - if (builder.position == 1) a else 0f
        )
        val r = builder.cornerRadius.toFloat()
        canvas.drawRoundRect(box, r, r, paint)
        if (a > 0) {
            val half = builder.tipConfig.arrowWidth / 2f
            val path = Path()
            // The triangle's base lies on the box edge and its point on the view edge, centred; in
            // that example, with arrowWidth 30, it runs (85, 80), (100, 100), (115, 80).
            when (builder.position) {
                0 -> { path.moveTo(box.right, height / 2f - half); path.lineTo(width.toFloat(), height / 2f); path.lineTo(box.right, height / 2f + half) }
                2 -> { path.moveTo(a, height / 2f - half); path.lineTo(0f, height / 2f); path.lineTo(a, height / 2f + half) }
                3 -> { path.moveTo(width / 2f - half, a); path.lineTo(width / 2f, 0f); path.lineTo(width / 2f + half, a) }
                else -> { path.moveTo(width / 2f - half, box.bottom); path.lineTo(width / 2f, height.toFloat()); path.lineTo(width / 2f + half, box.bottom) }
            }
            path.close()
            canvas.drawPath(path, paint)
        }
        super.onDraw(canvas)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && builder.clickToHide) hide()
        // Always consumes the touch, so it never reaches views under the tip.
        return true
    }

    private fun place() {
        // Without an anchor or a parent, the tip keeps its layout position.
        val anchor = builder.anchor ?: return
        val parentView = parent as? View ?: return
        val a = IntArray(2)
        val p = IntArray(2)
        anchor.getLocationOnScreen(a)
        parentView.getLocationOnScreen(p)
        // Subtracting the parent's screen position gives parent coordinates: an anchor at (300,
        // 500) in a parent at (0, 80) sits at (300, 420).
        val left = (a[0] - p[0]).toFloat()
        val top = (a[1] - p[1]).toFloat()
        // With a 100x40 anchor, a 200x100 tip and position 3: x = 300 + 50 - 100 = 250 and y = 420
        // + 40 = 460. Any position other than 0, 2 or 3 puts the tip above.
        when (builder.position) {
            0 -> { x = left - width; y = top + anchor.height / 2f - height / 2f }
            2 -> { x = left + anchor.width; y = top + anchor.height / 2f - height / 2f }
            3 -> { x = left + anchor.width / 2f - width / 2f; y = top + anchor.height }
            else -> { x = left + anchor.width / 2f - width / 2f; y = top - height }
        }
        // Keeps the tip horizontally inside the parent, pinning a tip wider than the parent to 0;
        // y is not clamped.
        x = x.coerceIn(0f, (parentView.width - width).coerceAtLeast(0).toFloat())
    }

    private fun show() {
        val parentView = builder.parent ?: return
        builder.content?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            addView(it)
        }
        setPadding(0, 0, 0, 0)
        if (builder.overlayEnabled) {
            // The click listener makes the overlay clickable, so it takes taps even with
            // clickToHide off. It is added before the tip, so the tip draws above it.
            overlay = View(context).apply {
                setBackgroundColor(Color.argb(120, 0, 0, 0))
                setOnClickListener { if (builder.clickToHide) hide() }
            }
            parentView.addView(overlay, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // Registered before addView so the first layout already places the tip; moving x and y
        // causes no new layout, so this does not loop.
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> place() }
        parentView.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        if (builder.autoHide) {
            // After AUTO_HIDE_MILLIS, hides only if the tip is still attached.
            Handler(Looper.getMainLooper()).postDelayed({ if (parent != null) hide() }, AUTO_HIDE_MILLIS)
        }
    }

    interface DismissListener {
        fun onDismiss()
    }

    /** Arrow width and height (px) and the bubble colour. */
    class TipConfig(val arrowWidth: Int, val arrowHeight: Int, val color: Int)

    class Builder(private val context: Context) {
        internal var anchor: View? = null
        /**
         * The default 1 places the tip above the anchor.
         */
        internal var position = 1
        internal var content: View? = null
        internal var parent: ViewGroup? = null
        internal var autoHide = false
        internal var clickToHide = false
        internal var cornerRadius = 0
        internal var shadowEnabled = false
        internal var overlayEnabled = false
        internal var arrowEnabled = true
        /**
         * The arrow is zero-sized by default, so none is drawn until setTipConfig.
         */
        internal var tipConfig = TipConfig(0, 0, Color.WHITE)

        fun setAnchorView(view: View, position: Int) = apply { anchor = view; this.position = position }
        fun setContentView(view: View) = apply { content = view }
        fun setParentView(view: ViewGroup) = apply { parent = view }
        fun setAutoHide(enable: Boolean) = apply { autoHide = enable }
        fun setClickToHide(enable: Boolean) = apply { clickToHide = enable }
        fun setCornerRadius(radius: Int) = apply { cornerRadius = radius }
        fun setShadowEnabled(enable: Boolean) = apply { shadowEnabled = enable }
        fun setOverlayEnabled(enable: Boolean) = apply { overlayEnabled = enable }
        fun setArrowEnabled(enable: Boolean) = apply { arrowEnabled = enable }
        fun setTipConfig(config: TipConfig) = apply { tipConfig = config }

        /** Adds the tip to the parent view; null when no parent was given. */
        fun show(): SmartTipView? {
            // Nothing is created without a parent; without an anchor the tip is still shown, just
            // not placed.
            if (parent == null) return null
            return SmartTipView(context, this).also { it.show() }
        }
    }

    companion object {
        private const val AUTO_HIDE_MILLIS = 3000L
    }
}
