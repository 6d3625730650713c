/*
 * Builds an on-screen preview of a tour's tooltip steps over the current activity. showTour
 * inflates a preview layout, adds its frame (previewScreen) to the helper's root layout, and calls
 * showStep for each step. Each step's JSON settings become an EventData. For a visible target
 * view, that produces either a coloured cover over the target or an icon beside it that opens a
 * title tip. context and previewScreen are set only inside showTour, and only when an activity is
 * present, so every step and tip method depends on that call running first. The close button
 * removes the frame, clears isShowing and opens the home dialog activity.
 */
package org.zenvenix.creator.feature.tooltip.view.service

import GarroNia.OPEN_BRACE.ActivityHolder
import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.ImageLoader
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.Gson
import org.zenvenix.creator.R
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.restapi.model.ICSDKSmartTipInfo
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil
import org.zenvenix.creator.util.popuptooltip.SmartTipView
import timber.log.Timber

class ICSDKTooltipPreviewService {

    /**
     * Set to the current activity in showTour; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    /**
     * Icon edge length in dp. It is converted with dpToPx both for the icon's size and for the
     * offsets that place it beside its target.
     */
    private var iconSize = 40
    /**
     * Frame that holds every icon, cover and tip added by this service. Each showTour call
     * replaces it with a newly inflated one.
     */
    private lateinit var previewScreen: FrameLayout
    private val helper = ActivityHolder()
    private lateinit var tour: TourPostTour

    /**
     * Stores the current activity's class name before starting the home dialog.
     * FLAG_ACTIVITY_SINGLE_TOP reuses that activity when it is already on top of the task.
     */
    private fun openHomeScreen(activity: Activity) {
        val intent = Intent(activity, IPSDKHomeDialogActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        AppSessionManager(activity).saveLastActivityName(activity::class.java.name)
        activity.startActivity(intent)
    }

    private fun buildEventData(tourSteps: TourSteps?): EventData? {
        // Gson returns null for a null settings string, which skips the step. Malformed JSON
        // throws JsonSyntaxException, and nothing here catches it.
        val eventData = Gson().fromJson(tourSteps?.step_settings, EventData::class.java) ?: return null
        // The ids, order and description are copied from the step row after parsing, so they
        // replace any same-named values in the JSON.
        eventData.stepTitle = eventData.smartTipInfo?.guidanceMessage
        eventData.tour_id = tourSteps?.tour_id
        eventData.application_id = tourSteps?.application_id
        eventData.step_id = tourSteps?.step_id
        eventData.step_order = tourSteps?.step_order
        eventData.stepDescription = tourSteps?.step_description
        return eventData
    }

    /**
     * A tip is attached only when an activity exists, the helper finds a target and reports it
     * visible. Any other case is skipped without notice.
     */
    private fun showStep(tourSteps: TourSteps?) {
        val eventData = buildEventData(tourSteps)
        eventData?.let {
            val targetView = helper.getCurrentActivity()?.let { activity ->
                helper.findTargetView(
                    activity, helper.getRootLayout(), it
                )
            }
            if (targetView != null) {
                if (helper.isViewVisible(targetView)) {
                    attachTip(targetView, it)
                }
            }
        }
        // Runs on every showStep call, even when no EventData was built, so a tour of N steps adds
        // N layout listeners to the root layout. Each listener only logs.
        addLayoutListener(helper.getRootLayout()) { Timber.d("Test visibility changed") }
    }

    private fun attachTip(targetView: View, eventData: EventData) {
        showTip(eventData, targetView)
    }

    private fun addLayoutListener(view: View, action: (View) -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(
            VisibilityChangeListener(
                view, action
            )
        )
    }

    /**
     * Anchors the tip inside the helper's root layout and passes a dismiss listener that does
     * nothing.
     */
    private fun showTip(eventData: EventData, targetView: View) {
        inflateSmartTip(
            context, eventData, eventData.stepDescription, targetView, helper.getRootLayout(),
            TipDismissListener()
        )
    }

    /**
     * Returns false after covering a disableElement target and true in every other case, including
     * when smartTipInfo is null and no icon is added.
     */
    private fun inflateSmartTip(
        context: Context,
        eventData: EventData?,
        text: String?,
        targetView: View,
        viewGroup: ViewGroup,
        dismissListener: SmartTipView.DismissListener
    ): Boolean {
        val tipView = LayoutInflater.from(context).inflate(R.layout.icsdk_smart_tip_view, null)
        val textView = tipView.findViewById<AppCompatTextView>(R.id.tvSmartTipTitle)
        textView.text = eventData?.smartTipInfo?.guidanceMessage
        // A disableElement step gets a cover over the target instead of an icon and title tip.
        if (eventData?.smartTipInfo?.type == "disableElement") {
            showDuctTape(targetView, tipView, previewScreen, eventData)
            return false
        } else {
            //remove duplicate
            val oldIconView: View? = previewScreen.findViewWithTag(eventData?.step_id)
            if (oldIconView != null) {
                previewScreen.removeView(oldIconView)
            }
            eventData?.smartTipInfo?.let { smartTipInfo ->
                val iconView = addIconView(
                    smartTipInfo.smartTipIcon, smartTipInfo.smartTipIconPosition, targetView, previewScreen
                )
                // The tag carries the whole EventData, so the click handler reads the step id and
                // tip info from the icon itself.
                iconView.tag = eventData
                // Copies the target's translationZ so the icon is drawn at the same elevation as
                // the element it marks.
                iconView.translationZ = targetView.translationZ
                if (smartTipInfo.smartTipDisplayOn == "on_screen_load") {
                    // For on_screen_load, the title tip opens on its own about 10 ms after the
                    // icon is added. Any other display mode waits for a click on the icon.
                    Handler(Looper.getMainLooper()).postDelayed(
                        ShowTipRunnable(
                            iconView, smartTipInfo, eventData, this, targetView, tipView
                        ), 10
                    )
                }
                // Toggles the title tooltip of this step: hides an open one, otherwise shows it
                iconView.setOnClickListener {
                    // Matches the tag set in showSmartTipWithTag. For example, step_id "s1" is
                    // looked up as "tooltipTitle_s1".
                    val smartTipView: SmartTipView? =
                        previewScreen.findViewWithTag("tooltipTitle_${(iconView.tag as EventData).step_id}")
                    if (smartTipView != null) {
                        smartTipView.hide()
                    } else {
                        (iconView.tag as EventData).step_id?.let { stepId ->
                            (iconView.tag as EventData).smartTipInfo?.let { tipInfo ->
                                showSmartTipWithTag(
                                    iconView, parsePosition(tipInfo.smartTipTitlePosition), tipView, previewScreen, stepId
                                )
                            }
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Places a plain view at the target's bounds from getViewBounds, using the same x, y, width
     * and height, so the cover lies over the element.
     */
    private fun showDuctTape(targetView: View, tipView: View, previewScreen: ViewGroup, eventData: EventData?) {
        val rect = helper.getViewBounds(targetView)
        val ductTapeView = View(context)
        ductTapeView.x = rect.left.toFloat()
        ductTapeView.y = rect.top.toFloat()
        ductTapeView.layoutParams = ViewGroup.LayoutParams(rect.width(), rect.height())
        ductTapeView.tag = eventData
        previewScreen.addView(ductTapeView)
        // The !! cannot fail on this path: the caller only reaches this method after
        // eventData?.smartTipInfo?.type matched, which needs a non-null eventData.
        eventData!!.smartTipInfo?.let { smartTipInfo ->
            ductTapeView.isEnabled = smartTipInfo.showDuctTapeOnClick
            // Opacity is read on a 0–10 scale. For example, 7 becomes an alpha of 0.7.
            val alpha = (smartTipInfo.ductTapeOpacity) / 10f
            ductTapeView.alpha = alpha
            // Color.parseColor accepts strings such as "#RRGGBB" and throws
            // IllegalArgumentException on an unknown colour.
            ductTapeView.setBackgroundColor(Color.parseColor(smartTipInfo.disableElement))
            ductTapeView.setOnClickListener {
                // Each click inflates a new tip view showing ductTapeDescription rather than the
                // guidance message. It shadows the tipView parameter.
                val tipView = LayoutInflater.from(context).inflate(R.layout.icsdk_smart_tip_view, null)
                val textView = tipView.findViewById<AppCompatTextView>(R.id.tvSmartTipTitle)
                textView.text = smartTipInfo.ductTapeDescription
                showTitleTip(ductTapeView, parsePosition(smartTipInfo.smartTipTitlePosition), tipView, previewScreen)
            }
        }
    }

    /**
     * Passed to every smart tip so the builder has a listener; dismissal triggers no extra work.
     */
    private class TipDismissListener : SmartTipView.DismissListener {
        override fun onDismiss() {
        }
    }

    /**
     * Runs later on the main looper. It reads service.previewScreen when it runs, not when it was
     * created, so the tip goes into whichever frame is current at that moment.
     */
    private class ShowTipRunnable(
        private val iconView: ImageView, private val smartTipInfo: ICSDKSmartTipInfo, private val eventData: EventData?, private val service: ICSDKTooltipPreviewService, private val targetView: View,
        private val tipView: View
    ) : Runnable {
        override fun run() {
            eventData?.step_id?.let {
                service.showSmartTipWithTag(
                    iconView, service.parsePosition(smartTipInfo.smartTipTitlePosition), tipView, service.previewScreen, it
                )
            }
        }
    }

    private class VisibilityChangeListener(
        private val view: View, private val action: (View) -> Unit
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The last seen visibility is kept in the view's tag, so the action runs only on a change
            val visibility = view.visibility
            // The root view's tag must be null or an Int; any other type makes this cast throw
            // ClassCastException.
            val tag = view.tag as Int?
            if (tag == null || tag != visibility) {
                view.tag = view.visibility
                action(view)
            }
        }
    }

    /**
     * Cover tips auto-hide and hide on click. They are built after a 10 ms post and then resized
     * in a pre-draw pass.
     */
    private fun showTitleTip(targetView: View, placement: Int, tipView: View, previewScreen: ViewGroup) {
        Handler(Looper.getMainLooper()).postDelayed(
            {
                val builder = SmartTipView.Builder(context)
                val smartTipView = builder.setAnchorView(targetView, placement).setContentView(tipView)
                    .setParentView(previewScreen).setAutoHide(true)
                    .setClickToHide(true).setCornerRadius(10).setShadowEnabled(true).setOverlayEnabled(false)
                    .setArrowEnabled(true).setTipConfig(SmartTipView.TipConfig(35, 30, Color.WHITE)).show()
                smartTipView?.setPadding(10, 3, 3, 3)
                adjustLayoutOnPreDraw(tipView, placement, targetView, previewScreen)
            }, 10
        )
    }


    /**
     * Maps a side name to the placement code used by the tip builder and by adjustLayoutOnPreDraw:
     * left 0, top 1, right 2, bottom 3. Null or unknown text falls back to 1, so the tip goes on
     * top.
     */
    private fun parsePosition(titlePosition: String?): Int {
        return when {
            "left" == titlePosition -> 0
            "top" == titlePosition -> 1
            "right" == titlePosition -> 2
            "bottom" == titlePosition -> 3
            else -> 1
        }
    }

    /**
     * Icon title tips do not auto-hide. The "tooltipTitle_" tag lets the icon's click handler find
     * an open tip and hide it, which makes the icon a toggle.
     */
    private fun showSmartTipWithTag(targetView: View, placement: Int, tipView: View, previewScreen: ViewGroup, tag: String) {
        val builder: SmartTipView.Builder = SmartTipView.Builder(context)
        val smartTipView = builder.setAnchorView(targetView, placement).setContentView(tipView)
            .setParentView(previewScreen).setAutoHide(false)
            .setClickToHide(true).setCornerRadius(10).setShadowEnabled(true).setOverlayEnabled(false)
            .setArrowEnabled(true).setTipConfig(SmartTipView.TipConfig(35, 30, Color.WHITE)).show()
        smartTipView?.tag = "tooltipTitle_$tag"
        smartTipView?.setPadding(10, 3, 3, 3)
        // The no-argument Handler uses the calling thread's looper. The size check waits 100 ms,
        // giving the shown tip time to be laid out.
        Handler().postDelayed(
            { adjustLayoutOnPreDraw(tipView, placement, targetView, previewScreen) },
            100
        )
    }

    private fun adjustLayoutOnPreDraw(tipView: View, placement: Int, targetView: View, previewScreen: ViewGroup) {
        // The target and preview bounds are taken now, when the method is called, not when the
        // pre-draw pass runs.
        val rect = helper.getViewBounds(targetView)
        val previewRect = helper.getViewBounds(previewScreen)
        tipView.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    val viewTreeObserver = tipView.viewTreeObserver
                    // Removes itself first, so the size check runs only on the next draw.
                    viewTreeObserver?.removeOnPreDrawListener(this)

                    val titleBound = helper.getViewBounds(tipView)
                    // A right-side tip that overflows the preview is narrowed to the gap minus 100
                    // px. For example, preview right 1080 and target right 700 give a width of
                    // 280. A result of -1 or -2 would be read as MATCH_PARENT or WRAP_CONTENT.
                    if (placement == 2) {
                        if (titleBound.right > previewRect.right) {
                            val params = LinearLayout.LayoutParams(
                                previewRect.right - rect.right - 100, ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            tipView.layoutParams = params
                        } else {
                            val params = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            tipView.layoutParams = params
                        }
                    } else if (placement == 0) {
                        // A left-side tip that starts before the preview's left edge is narrowed
                        // to the space left of the target minus 100 px. For example, target left
                        // 400 and preview left 0 give 300.
                        if (titleBound.left < previewRect.left) {
                            val params = LinearLayout.LayoutParams(
                                rect.left - previewRect.left - 100, ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            tipView.layoutParams = params
                        } else {
                            val params = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            tipView.layoutParams = params
                        }
                    } else {
                        val params = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        tipView.layoutParams = params
                    }
                    // Returning false cancels this frame's drawing, so the new layout params take
                    // effect on the next pass.
                    return false
                }
            })
    }

    /**
     * Creates a square icon placed outside the target on the named side and centred along the
     * other axis. At density 2, the 40 dp icon is 80 px. A target at left 100, top 200, 300 wide
     * and 60 high with "right" gives x = 400 and y = 200 + 30 - 40 = 190. An unknown side leaves
     * the icon at its default position.
     */
    private fun addIconView(icon: String, position: String, targetView: View, previewScreen: ViewGroup): ImageView {
        val rect: Rect = helper.getViewBounds(targetView)
        val iconView = ImageView(context).also {
            it.layoutParams = LinearLayout.LayoutParams(
                CommonUtil.instance.dpToPx(context, iconSize), CommonUtil.instance.dpToPx(
                    context,
                    iconSize
                )
            )
        }
        // The icon string is resolved to a drawable id by name through CommonUtil before loading.
        ImageLoader.instance.loadImage(context, CommonUtil.instance.getDrawableId(context, icon), iconView)
        val x: Float = rect.left.toFloat()
        val y: Float = rect.top.toFloat()
        when (position) {
            "left" -> {
                iconView.x = x - CommonUtil.instance.dpToPx(context, iconSize)
                // rect.height() / 2 is integer division, so odd heights round down by half a
                // pixel.
                iconView.y = y + rect.height() / 2 - CommonUtil.instance.dpToPx(context, iconSize / 2)
            }
            "top" -> {
                iconView.x = x + rect.width() / 2 - CommonUtil.instance.dpToPx(context, iconSize / 2)
                iconView.y = y - CommonUtil.instance.dpToPx(context, iconSize)
            }
            "right" -> {
                iconView.x = x + rect.width()
                iconView.y = y + rect.height() / 2 - CommonUtil.instance.dpToPx(context, iconSize / 2)
            }
            "bottom" -> {
                iconView.x = x + rect.width() / 2 - CommonUtil.instance.dpToPx(context, iconSize / 2)
                iconView.y = y + rect.height()
            }
        }
        previewScreen.addView(iconView)
        return iconView
    }

    /**
     * Removes from the root layout a view tagged with Constants.overlayViewId, the same constant
     * showTour uses as the preview frame's id.
     */
    private fun removeOldIcon() {
        val view = helper.getRootLayout().findViewWithTag<AppCompatImageView>(Constants.overlayViewId)
        if (view != null) {
            helper.getRootLayout().removeView(view)
        }
    }

    fun getHelper(): ActivityHolder {
        return helper
    }

    /**
     * Only stores the tour; nothing is drawn until showTour runs.
     */
    fun setTour(tour: TourPostTour) {
        this.tour = tour
    }

    fun showTour(tour: TourPostTour) {
        this.tour = tour
        // The flag is set even when there is no current activity and nothing is shown.
        isShowing = true
        helper.getCurrentActivity()?.let { activity ->
            removeOldIcon()
            this.context = activity
            val previewView = LayoutInflater.from(activity).inflate(R.layout.icsdk_tooltip_preview_view, null)
            previewScreen = previewView.findViewById(R.id.icsdk_tooltip_preview_frame)
            // This id lets the next showTour call find and drop the previous frame before adding a
            // new one.
            previewScreen.id = Constants.overlayViewId
            (activity.window.decorView as ViewGroup).let {
                val oldPreviewScreen: View? = it.findViewById(Constants.overlayViewId)
                if (oldPreviewScreen != null) {
                    it.removeView(oldPreviewScreen)
                }
            }
            val button = previewView.findViewById<AppCompatButton>(R.id.bt_tooltipPreviewClose)
            helper.getRootLayout().let { rootView ->
                rootView.addView(previewScreen)
                // Closing removes the frame from the root layout, resets the shared flag and
                // returns to the home dialog for this activity.
                button.setOnClickListener {
                    helper.getRootLayout().removeView(previewScreen)
                    isShowing = false
                    openHomeScreen(activity)
                }
            }

            // Steps are shown in list order, and each one is looked up again against the current
            // activity.
            this.tour.steps.forEach { showStep(it) }
        }
    }

    /**
     * isShowing and the cached instance are shared by every instance. create always returns a new
     * object that is not cached, while getInstance creates one on first use and then returns that
     * same one.
     */
    companion object {
        private var isShowing = false
        private var instance: ICSDKTooltipPreviewService? = null
        fun create(): ICSDKTooltipPreviewService {
            return ICSDKTooltipPreviewService()
        }

        fun getInstance(): ICSDKTooltipPreviewService = instance ?: create().also { instance = it }

        fun setShowing(showing: Boolean) {
            this@Companion.isShowing = showing
        }

        fun isShowing(): Boolean {
            return isShowing
        }
    }
}
