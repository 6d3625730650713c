/*
 * Tracks the foreground activity through lifecycle callbacks held in a shared companion, and
 * offers view helpers that work against it. Every instance reads the same weak reference, so the
 * callbacks must be registered with the Application before any helper that needs an activity is
 * used. Target lookup walks the whole view tree once per call, then narrows the list by id, then
 * text, then bounds. The step-card inflaters give each card a fixed id so other code can find it
 * later.
 */
package GarroNia.OPEN_BRACE

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import org.zenvenix.creator.R
import org.zenvenix.creator.accessibilityService.EventData

/**
 * Knows the app's current activity (its companion tracks activity lifecycles once the application
 * registers it) and works on that activity's views: bounds, visibility, finding a captured
 * element again, the player's step cards, captures and info bubbles.
 */
class ActivityHolder {

    companion object : Application.ActivityLifecycleCallbacks {
        /**
         * Held weakly, so it never keeps a finished activity in memory. Null before the first
         * callback and after the current activity is destroyed.
         */
        private var current: WeakReference<Activity>? = null

        /**
         * Being created, started or resumed makes an activity current, so the latest to reach any
         * of these wins. Pause and stop leave the reference in place, so an activity now behind a
         * newer one stays current until another activity starts or resumes.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            current = WeakReference(activity)
        }
        override fun onActivityStarted(activity: Activity) {
            current = WeakReference(activity)
        }
        override fun onActivityResumed(activity: Activity) {
            current = WeakReference(activity)
        }
        override fun onActivityDestroyed(activity: Activity) {
            // Clears the reference only when the destroyed activity is the current one. If an
            // older activity is destroyed after a newer one took over, the newer one stays
            // current.
            if (current?.get() === activity) current = null
        }
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    /**
     * Null when no activity is current or when the activity has been collected.
     */
    val activity: Activity? get() = current?.get()

    /**
     * Needs a current activity; with none, the !! throws a NullPointerException.
     */
    fun decorView(): ViewGroup = activity!!.window.decorView as ViewGroup

    /** Screen bounds of the view. */
    fun getBounds(view: View): Rect {
        // Screen coordinates include the status bar and any window offset. For example, a 200x80
        // view at screen (40, 300) gives Rect(40, 300, 240, 380).
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }

    /**
     * isShown requires this view and all its ancestors to be visible and attached.
     * getGlobalVisibleRect adds that some part is not clipped, so a view scrolled fully out of its
     * parent counts as off screen.
     */
    fun isOnScreen(view: View): Boolean = view.isShown && view.getGlobalVisibleRect(Rect())

    /** A target taller than half the screen leaves no room for a tip above or below it. */
    fun isLargeTarget(rootHeight: Int, anchorHeight: Int): Boolean = anchorHeight > rootHeight / 2

    /**
     * The view in the tree under root that the captured element names: by its id name, else by
     * class and text, else by the captured bounds.
     */
    fun findTargetView(activity: Activity?, root: ViewGroup, eventData: EventData): View? {
        // The walk is pre-order, so a parent comes before its children and lastOrNull favours the
        // deepest view with matching bounds.
        val views = ArrayList<View>()
        collect(root, views)
        // getResourceEntryName throws for ids with no resource entry, such as generated ones;
        // runCatching turns that into a non-match.
        val byId = views.filter { v ->
            v.id != View.NO_ID && eventData.viewIdName != null &&
                runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() == eventData.viewIdName
        }
        // The runtime class name must match exactly, so a subclass of the captured class is not
        // found by this filter.
        val byText = views.filter { v ->
            v.javaClass.name == eventData.viewClassName && eventData.viewText != null &&
                (v as? TextView)?.text?.toString() == eventData.viewText
        }
        // Compared with getBounds, so both rects are in screen coordinates. A view that moved or
        // resized since capture fails this test.
        val bounds = Rect(eventData.left, eventData.top, eventData.right, eventData.bottom)
        // Priority order: an id match whose text also agrees (or any id match when no text was
        // captured), then the first id match, then the first class-and-text match, then the last
        // view with equal bounds. For example, two buttons sharing one id name are told apart by
        // their text. When the captured bounds are empty the last step is skipped, so a miss
        // returns null.
        return byId.firstOrNull { eventData.viewText == null || (it as? TextView)?.text?.toString() == eventData.viewText }
            ?: byId.firstOrNull() ?: byText.firstOrNull()
            ?: views.lastOrNull { !bounds.isEmpty && getBounds(it) == bounds }
    }

    /**
     * Adds the view before descending, which gives the pre-order that findTargetView relies on.
     * Recursion depth equals the depth of the tree.
     */
    private fun collect(view: View, into: MutableList<View>) {
        into.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), into)
    }

    /** The player's step cards; the popups carry the ids the player removes them by. */
    fun inflateMessageStep(activity: Activity): View? =
        inflate(activity, R.layout.ipsdk_player_message_step, Constants.messageStepViewId)

    fun inflateImageStep(activity: Activity): View? =
        inflate(activity, R.layout.ipsdk_player_image_step, Constants.stepPopupViewId)

    fun inflateVideoStep(activity: Activity): View? =
        inflate(activity, R.layout.ipsdk_player_video_step, Constants.stepPopupViewId)

    /**
     * Passing decorView as the parent with attachToRoot false gives the card layout params for
     * that parent without adding it to the window. The id is set after inflation, so it overrides
     * any id on the layout's root.
     */
    private fun inflate(activity: Activity, layout: Int, id: Int): View =
        LayoutInflater.from(activity).inflate(layout, activity.window.decorView as ViewGroup, false).apply { this.id = id }

    /** The view drawn into a bitmap; null while it has no size. */
    fun captureBitmap(view: View): Bitmap? {
        // Bitmap.createBitmap throws for a zero width or height, so the view must be laid out
        // before capture.
        if (view.width == 0 || view.height == 0) return null
        // Four bytes per pixel: a 1080x1920 view needs about 8.3 MB.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Draws only the view's own content, from its own origin, not whatever lies beneath it on
        // screen.
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /** A bubble with the text under the anchor (or the container when there is no anchor). */
    fun showInfo(context: Context?, anchor: View?, container: ViewGroup, text: String) {
        // Falls back to the container's context when none is given.
        val ctx = context ?: container.context
        val textView = TextView(ctx).apply {
            this.text = text
            // These padding values are pixels, not dp, so the bubble's spacing varies with screen
            // density.
            setPadding(24, 16, 24, 16)
            setTextColor(ContextCompat.getColor(ctx, R.color.white))
        }
        // The popup is focusable: it takes focus while shown, and a touch outside it dismisses it.
        PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(ctx, R.color.ilsdk_primary_text_color)))
            // The popup hangs from the anchor's bottom-left corner, or from the container's when
            // there is no anchor.
            showAsDropDown(anchor ?: container)
        }
    }

    /** The keyword field's info bubble. */
    fun showTooltip(context: Context?, anchor: View, container: View) =
        showInfo(context, anchor, container as ViewGroup, anchor.context.getString(R.string.ipsdk_keywords_info))

    // Other names callers use for the members above.
    fun getCurrentActivity(): Activity? = activity
    /**
     * Same precondition as decorView: throws when no activity is current.
     */
    fun getRootLayout(): ViewGroup = decorView()
    fun isViewVisible(view: View) = isOnScreen(view)
    fun getViewBounds(view: View) = getBounds(view)
    fun getViewRect(view: View) = getBounds(view)
    /**
     * The container must be a ViewGroup, because showTooltip casts it.
     */
    fun show(context: Context?, anchor: View, container: View) = showTooltip(context, anchor, container)
}
