/*
 * Covers step capture end to end under Robolectric. IPSDKCreatorService puts a hint over the
 * current screen, records the tapped view as EventData and starts IPSDKHomeDialogActivity with it.
 * The message, inline, smart-tip and disableElement editors are then driven through their dialogs
 * and saved to the backend, and the preview service draws a smart-tip tour over a host activity.
 * hostScreen builds the screen being recorded, editorController puts a grey 540×960 capture into
 * CaptureStore before opening the editor, and newSteps returns the rows the tests add to tour 31.
 * Contrast and bounds checks keep the hint, tips and dialog buttons readable and on the screen.
 */
package org.zenvenix.creator.steplist

import GarroNia.OPEN_BRACE.CaptureStore
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.ColorUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.zenvenix.creator.BackendRule
import org.zenvenix.creator.IPSDKCreatorService
import org.zenvenix.creator.R
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.creator.EditStepFragment
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.messageStep.EditMessageStepDialog
import org.zenvenix.creator.feature.tooltip.view.CreateToolTipStepFragment
import org.zenvenix.creator.feature.tooltip.view.service.ICSDKTooltipPreviewService
import org.zenvenix.creator.restapi.model.ICSDKSmartTipInfo
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.util.popuptooltip.SmartTipView
import java.util.concurrent.TimeUnit

/** Capturing a step on the current screen, editing it and saving it, and previewing a smart-tip guide. */
@RunWith(RobolectricTestRunner::class)
class StepCaptureTest {
    @get:Rule val rule = BackendRule()
    private val context = RuntimeEnvironment.getApplication()

    /** The app screen a step is recorded on: one button. */
    private fun hostScreen(): Pair<Activity, Button> {
        // setup() takes the activity to resumed, so it has a window that views can be placed in.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val button = Button(activity).apply { id = android.R.id.button1; text = "Pay" }
        activity.setContentView(FrameLayout(activity).apply {
            // The button sits at 100,400 with size 300×120, the same rectangle as openEditor's
            // default EventData (right 400, bottom 520).
            addView(button, FrameLayout.LayoutParams(300, 120).apply { leftMargin = 100; topMargin = 400 })
        })
        // Idling the main looper lets layout run, so getLocationOnScreen later returns the placed
        // position.
        ShadowLooper.idleMainLooper()
        return activity to button
    }

    /**
     * Rows with step_id of 1000 or more are the ones the tests add; lower ids are the tour's
     * existing steps.
     */
    private fun newSteps() = rule.backend.table("steps").map { it.asJsonObject }.filter { it["tour_id"].asString == "31" && it["step_id"].asInt >= 1000 }

    private fun openEditor(stepType: String, eventData: EventData = EventData().apply { left = 100; top = 400; right = 400; bottom = 520 }) =
        editorController(stepType, eventData).get()

    /**
     * The grey bitmap goes into CaptureStore before the activity is built, so it is in place when
     * the editor opens.
     */
    private fun editorController(stepType: String, eventData: EventData = EventData().apply { left = 100; top = 400; right = 400; bottom = 520 }): ActivityController<IPSDKHomeDialogActivity> {
        CaptureStore.getInstance()!!.setBitmap(Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) })
        val intent = Intent(context, IPSDKHomeDialogActivity::class.java).putExtra("navigation_type", "navigate_to_edit_step")
            .putExtra("step_type", stepType).putExtra("tour_id", "31").putExtra("tour_title", "Create your first guide")
            .putExtra("event_data", eventData)
        // visible() attaches the window, so the editor's views are laid out and can take clicks.
        return Robolectric.buildActivity(IPSDKHomeDialogActivity::class.java, intent).setup().visible()
    }

    /**
     * Saving goes through the toolbar's save menu item, as a tap on it would.
     */
    private fun save(editor: EditStepFragment) =
        editor.onOptionsItemSelected(shadowOf(editor.requireActivity()).optionsMenu.findItem(R.id.ipsdk_action_save))

    @Test
    fun theServiceRecordsTheTappedElementAndOpensTheEditor() {
        val (host, button) = hostScreen()
        // startCommand(0, 1) passes no flags and start id 1.
        val service = Robolectric.buildService(IPSDKCreatorService::class.java).create().startCommand(0, 1).get()
        assertTrue(IPSDKCreatorService.isActive())
        // The broadcast tells the running service to begin capturing an inline step for tour 31.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("event_capture_steps").putExtra("event_event", "event_capture_steps")
            .putExtra("step_type", "inline").putExtra("tour_id", "31").putExtra("tour_title", "Create your first guide"))
        ShadowLooper.idleMainLooper()
        // The hint is found by its text among the views the service added through WindowManager.
        val overlay = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views
            .first { it is TextView && it.text.toString() == context.getString(R.string.ipsdk_capture_hint) } as TextView
        // the hint reads over a white screen
        val shade = ColorUtils.compositeColors((overlay.background as ColorDrawable).color, Color.WHITE)
        // compositeColors lays the possibly translucent background over white first, so contrast
        // is measured against the colour actually seen; 4.5:1 is the usual minimum for normal
        // text.
        assertTrue(ColorUtils.calculateContrast(overlay.currentTextColor, shade) >= 4.5)

        // The tap lands 10 px inside the button's top-left corner, in screen coordinates.
        val at = IntArray(2).also { button.getLocationOnScreen(it) }
        val now = SystemClock.uptimeMillis()
        // Only an ACTION_UP is sent to the overlay, and that alone must record the element.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 10f, at[1] + 10f, 0))

        // A capture of the screen was taken when the element was recorded.
        assertNotNull(CaptureStore.getInstance()!!.getBitmap())
        val next = shadowOf(context).nextStartedActivity
        assertEquals(IPSDKHomeDialogActivity::class.java.name, next.component!!.className)
        assertEquals("navigate_to_edit_step", next.getStringExtra("navigation_type"))
        assertEquals("inline", next.getStringExtra("step_type"))
        assertEquals("31", next.getStringExtra("tour_id"))
        val element = next.getSerializableExtra("event_data") as EventData
        assertEquals("button1", element.viewIdName)
        // A width of 300 matches the button's layout params.
        assertEquals(300, element.right - element.left)
        assertEquals(host.javaClass.name, element.activityClassName)
        service.onDestroy()
        // onDestroy must clear the flag that isActive reports.
        assertFalse(IPSDKCreatorService.isActive())
    }

    @Test
    fun aMessageStepIsEditedInTheDialogAndSaved() {
        rule.signIn()
        val activity = openEditor("message")
        // The dialog fragment is added after the activity starts, so it is awaited by its tag.
        val dialog = awaitMain { activity.supportFragmentManager.findFragmentByTag("EditMessageStepDialog") as? EditMessageStepDialog }
        val form = dialog.requireView()
        form.findViewById<AppCompatEditText>(R.id.etMessageTitle).setText("Welcome")
        form.findViewById<AppCompatEditText>(R.id.etMessageDescription).setText("Start here")
        // Choosing bottom here is read back later from step_settings as message_position.
        form.findViewById<View>(R.id.position_bottom).performClick()
        form.findViewById<View>(R.id.btOk).performClick()
        val editor = activity.supportFragmentManager.findFragmentById(R.id.container) as EditStepFragment
        // After OK, the editor shows the title typed in the dialog.
        assertEquals("Welcome", editor.requireView().findViewById<AppCompatTextView>(R.id.tvMessageTitle).text.toString())

        save(editor)
        val step = awaitMain { newSteps().firstOrNull() }
        assertEquals("message", step["step_type"].asString)
        assertEquals("Welcome", step["step_title"].asString)
        // step_settings is stored as a JSON string and parsed back into EventData.
        assertEquals("bottom", Gson().fromJson(step["step_settings"].asString, EventData::class.java).message_position)
        // Positive image and screen ids mean both images were uploaded before the step itself was
        // saved.
        assertTrue(step["step_image"].asInt > 0 && step["step_screen"].asInt > 0)
    }

    @Test
    fun anInlineStepGetsItsTooltipTitleAndIsSaved() {
        rule.signIn()
        val activity = openEditor("inline")
        val editor = activity.supportFragmentManager.findFragmentById(R.id.container) as EditStepFragment
        // Letting 200 ms of main-looper time pass gives the editor's delayed tooltip setup time to
        // run.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // The click goes to the title view's grandparent, which opens the title dialog.
        val tooltip = awaitMain { editor.view?.findViewById<View>(R.id.tvTooltipTitle) }
        (tooltip.parent.parent as View).performClick()
        val titleDialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        titleDialog.findViewById<AppCompatEditText>(R.id.etTitle).setText("Tap Pay")
        titleDialog.findViewById<View>(R.id.btOk).performClick()
        assertEquals("Tap Pay", (tooltip as AppCompatTextView).text.toString())

        save(editor)
        val step = awaitMain { newSteps().firstOrNull() }
        assertEquals("inline", step["step_type"].asString)
        assertEquals("Tap Pay", step["step_title"].asString)
    }

    @Test
    fun aFailedUploadHidesTheProgress() {
        rule.signIn()
        val activity = openEditor("message")
        val dialog = awaitMain { activity.supportFragmentManager.findFragmentByTag("EditMessageStepDialog") as? EditMessageStepDialog }
        dialog.requireView().findViewById<AppCompatEditText>(R.id.etMessageTitle).setText("Welcome")
        dialog.requireView().findViewById<View>(R.id.btOk).performClick()
        val editor = activity.supportFragmentManager.findFragmentById(R.id.container) as EditStepFragment
        // With the gateway down, the save request fails after the progress dialog has been shown.
        rule.backend.gatewayDown = true
        save(editor)
        assertTrue(editor.progressDialog.isShowing)
        // The progress dialog must close once the failure arrives.
        awaitMain { editor.progressDialog.takeIf { !it.isShowing } }
        // a screen with no size gives no capture: nothing is sent and the progress goes too
        editor.requireView().findViewById<View>(R.id.rl_fullimage).layout(0, 0, 0, 0)
        save(editor)
        // Checked at once, without waiting, since no request is sent.
        assertFalse(editor.progressDialog.isShowing)
        // Neither save attempt stored a step.
        assertTrue(newSteps().isEmpty())
    }

    @Test
    fun aSmartTipIsSetUpOverTheElementAndSaved() {
        rule.signIn()
        val activity = openEditor("smartTip")
        // A smart-tip step opens CreateToolTipStepFragment instead of EditStepFragment.
        val editor = activity.supportFragmentManager.findFragmentById(R.id.container) as CreateToolTipStepFragment
        // Its setup dialog opens by itself, so the latest dialog is awaited.
        val dialog = awaitMain { org.robolectric.shadows.ShadowDialog.getLatestDialog() }
        dialog.findViewById<AppCompatEditText>(R.id.etStepTitle).setText("Pay")
        dialog.findViewById<AppCompatEditText>(R.id.etTitle).setText("Tap to pay the bill")
        dialog.findViewById<View>(R.id.btOk).performClick()
        // After OK, the tip view is added under Constants.tooltipTag.
        assertNotNull(editor.requireView().findViewWithTag<View>(GarroNia.OPEN_BRACE.Constants.tooltipTag))

        editor.requireView().findViewById<View>(R.id.tv_tooltipStep_save).performClick()
        val step = awaitMain { newSteps().firstOrNull() }
        assertEquals("smartTip", step["step_type"].asString)
        val tip = Gson().fromJson(step["step_settings"].asString, EventData::class.java).smartTipInfo!!
        // The saved tip's type is "guidance" and its message is the text typed in the dialog.
        assertEquals("guidance", tip.type)
        assertEquals("Tap to pay the bill", tip.guidanceMessage)

        // The activity finishes once the step is saved.
        awaitMain { activity.takeIf { it.isFinishing } }

        // A second editor, for a disableElement step; any dialog it opens first is dismissed so
        // that back reaches the activity.
        val tape = openEditor("disableElement")
        awaitMain { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }?.dismiss()
        tape.onBackPressed()
        // Back asks for confirmation in an AlertDialog, and its positive button is checked for
        // contrast on white.
        val ok = ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE)
        ShadowLooper.idleMainLooper()
        assertTrue(ColorUtils.calculateContrast(ok.currentTextColor, Color.WHITE) >= 4.5)
        ok.performClick()
        ShadowLooper.idleMainLooper()
        // Confirming closes the editor.
        assertTrue(tape.isFinishing)
    }

    @Test
    fun thePositionSheetsOutliveARecreation() {
        rule.signIn()
        val controller = editorController("smartTip")
        val editor = controller.get().supportFragmentManager.findFragmentById(R.id.container) as CreateToolTipStepFragment
        awaitMain { org.robolectric.shadows.ShadowDialog.getLatestDialog() }.dismiss()
        // Both position sheets are opened before the activity is recreated.
        editor.requireView().findViewById<View>(R.id.tv_tooltipStep_iconPosition).performClick()
        editor.requireView().findViewById<View>(R.id.tv_tooltipStep_titlePosition).performClick()
        awaitMain { editor.childFragmentManager.findFragmentByTag("title_position")?.view }
        controller.recreate()
        // The test passes if a CreateToolTipStepFragment comes back after recreation without a
        // crash.
        awaitMain { controller.get().supportFragmentManager.findFragmentById(R.id.container) as? CreateToolTipStepFragment }
    }

    @Test
    fun aSmartTipOnAFullWidthElementStaysOnScreen() {
        rule.signIn()
        // The element spans the full 540 px width of the capture (left 0, right 540), leaving no
        // room beside it.
        val activity = openEditor("smartTip", EventData().apply { left = 0; top = 400; right = 540; bottom = 520 })
        val editor = activity.supportFragmentManager.findFragmentById(R.id.container) as CreateToolTipStepFragment
        val dialog = awaitMain { org.robolectric.shadows.ShadowDialog.getLatestDialog() }
        dialog.findViewById<AppCompatEditText>(R.id.etTitle).setText("Tap to pay the bill")
        dialog.findViewById<View>(R.id.btOk).performClick()
        // Done in the icon sheet draws the icon and the tip again
        editor.requireView().findViewById<View>(R.id.tv_tooltipStep_icon).performClick()
        // Done in the icon sheet redraws the icon and the tip.
        awaitMain { editor.childFragmentManager.findFragmentByTag("icon")?.view }.findViewById<View>(R.id.doneTooltipIconBottomSheet).performClick()
        ShadowLooper.idleMainLooper()
        val screen = editor.requireView().findViewById<View>(R.id.rl_fullimage)
        for (tag in listOf("smart_tip_icon", GarroNia.OPEN_BRACE.Constants.tooltipTag)) {
            val shown = screen.findViewWithTag<View>(tag)
            // Each view must have a width and lie between 0 and the screen's width.
            assertTrue(tag, shown.width > 0 && shown.x >= 0 && shown.x + shown.width <= screen.width)
        }
    }

    @Test
    fun thePreviewShowsTheTipsOverTheScreenAndClosesToTheCreator() {
        val (host, _) = hostScreen()
        val tip = ICSDKSmartTipInfo(type = "guidance", guidanceMessage = "Tap to pay", smartTipIcon = "ic_smarttip_1",
            smartTipIconPosition = "right", smartTipDisplayOn = "on_screen_load", smartTipTitlePosition = "bottom")
        // The settings name the host activity and button1, so the preview can find the element on
        // the host screen.
        val settings = Gson().toJson(EventData().apply { viewIdName = "button1"; activityClassName = host.javaClass.name; smartTipInfo = tip })
        val tour = Gson().fromJson(JsonObject().apply {
            addProperty("tour_id", 34); addProperty("tour_type", "smartTip")
            add("steps", Gson().toJsonTree(listOf(TourSteps(step_id = "51", tour_id = "34", step_type = "smartTip", step_settings = settings))))
        }, TourPostTour::class.java)

        ICSDKTooltipPreviewService.getInstance().showTour(tour)
        // 200 ms of main-looper time lets the preview lay out its tips.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // The preview is looked up by its fixed view id in the host's decor view.
        val preview = host.window.decorView.findViewById<FrameLayout>(4989)
        assertTrue(ICSDKTooltipPreviewService.isShowing())
        assertEquals("Tap to pay", preview.findViewById<AppCompatTextView>(R.id.tvSmartTipTitle).text.toString())
        // Some direct child of the preview is an ImageView, the tip's icon.
        assertTrue((0 until preview.childCount).any { preview.getChildAt(it) is android.widget.ImageView })
        // the tip's icon sits past the screen's right edge; its message stays on the screen
        val bubble = generateSequence(preview.findViewById<View>(R.id.tvSmartTipTitle)) { it.parent as? View }.first { it is SmartTipView }
        // The bubble is found by walking up from the title view to the first SmartTipView, and its
        // x and width are checked against the preview's width.
        assertTrue(bubble.x >= 0 && bubble.x + bubble.width <= preview.width)

        // Closing the preview clears isShowing and starts the creator's IPSDKHomeDialogActivity
        // from the host.
        preview.findViewById<View>(R.id.bt_tooltipPreviewClose).performClick()
        assertFalse(ICSDKTooltipPreviewService.isShowing())
        assertEquals(IPSDKHomeDialogActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }
}
