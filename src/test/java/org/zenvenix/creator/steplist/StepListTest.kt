/*
 * Drives the step list screen of guide 31 through IPSDKHomeDialogActivity, checking both what the
 * screen shows and what ends up in the tables of the rule's backend. Each test calls rule.signIn()
 * first, then editable() where steps must be changeable, and only then open(), so the launched
 * screen loads the edited record. open() waits for the list fragment and for its adapter to hold
 * rows, row() lays the list out so row views exist, and orders() and tour() read the backend
 * tables directly to confirm that changes reached it. Dialogs are answered through confirm(), and
 * screen changes are awaited through shown().
 */
package org.zenvenix.creator.steplist

import GarroNia.OPEN_BRACE.StepListDragCallback
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.zenvenix.creator.BackendRule
import org.zenvenix.creator.IPSDKCreatorService
import org.zenvenix.creator.R
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.details.fragment.IPSDKGuideDetailFragment
import org.zenvenix.creator.feature.details.fragment.IPSDKSlideshowFragment
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.feature.videoStep.fragment.CreateVideoStepFragment
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CreatorApplication
import java.util.concurrent.TimeUnit

/** The step list of guide 31 ("Create your first guide": steps 41, 42 image and 43 video), opened as the home screen opens it. */
@RunWith(RobolectricTestRunner::class)
class StepListTest {
    /**
     * Supplies the backend whose tables the helpers read and edit directly, its gatewayDown
     * switch, and signIn(), which every test calls before opening the screen.
     */
    @get:Rule val rule = BackendRule()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * asJsonObject only casts the element, so the object returned is the record held in the table
     * and edits to it change what the backend holds; first throws NoSuchElementException when no
     * tour has this id.
     */
    private fun tour(id: String) = rule.backend.table("tours").map { it.asJsonObject }.first { it["tour_id"].asString == id }

    /**
     * Gives the tour's steps as "step_id:step_order", sorted by the numeric order and joined with
     * ", "; for steps 41, 42 and 43 in places 1, 2 and 3 this is "41:1, 42:2, 43:3", the form the
     * tests compare against.
     */
    private fun orders(tourId: String) = rule.backend.table("steps").map { it.asJsonObject }
        .filter { it["tour_id"].asString == tourId }.sortedBy { it["step_order"].asInt }
        .joinToString { "${it["step_id"].asString}:${it["step_order"].asString}" }

    /** Guide 31 unpublished and stored as the app makes a guide (no tourType in its settings), so its steps can be edited, moved and deleted. */
    private fun editable(id: String = "31"): JsonObject = tour(id).apply {
        // These writes go into the backend's own record, because tour() returns it uncopied, so
        // they only affect screens opened afterwards; apply hands the same record back.
        addProperty("is_published", "0")
        addProperty("tour_type", "mobile,walkthrough_tour")
        addProperty("tour_settings", "{\"language_settings\":{\"voice\":\"Zira\"}}")
    }

    private fun open(tourId: String = "31"): ICSDKStepListFragment {
        // The application id is stored before the activity is built, so it is already set when the
        // screen launches.
        AppSessionManager(context).setApplicationId("11")
        val intent = Intent(context, IPSDKHomeDialogActivity::class.java)
            .putExtra("navigation_type", "navigate_to_step_list").putExtra("tour_id", tourId).putExtra("tour_title", "Guide")
        // setup() takes the activity through create, start and resume, so its fragments are
        // attached when the wait below begins.
        val activity = Robolectric.buildActivity(IPSDKHomeDialogActivity::class.java, intent).setup().get()
        // The lambda yields null until a step list fragment is attached, and awaitMain hands back
        // the first non-null result.
        val fragment = awaitMain { activity.supportFragmentManager.fragments.filterIsInstance<ICSDKStepListFragment>().firstOrNull() }
        // Waits until the adapter holds at least one row, so callers never act on a list whose
        // steps have not arrived; a guide without steps would never pass this wait.
        awaitMain { fragment.view?.findViewById<RecyclerView>(R.id.rv_stepList)?.adapter?.takeIf { it.itemCount > 0 } }
        return fragment
    }

    private fun ICSDKStepListFragment.row(position: Int): View {
        val list = requireView().findViewById<RecyclerView>(R.id.rv_stepList)
        // RecyclerView binds view holders only during layout, so the list is measured and laid out
        // at a fixed 1080x1920 before a holder is looked up; without this,
        // findViewHolderForAdapterPosition gives null and the !! throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.title() = findViewById<AppCompatTextView>(R.id.tv_stepListAdapter_stepTitle).text.toString()

    /**
     * Presses the positive button of the most recently shown AlertDialog, so it must run after the
     * click that opens the dialog.
     */
    private fun confirm() = ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * reified lets the as? T cast check the real type; the wait lasts until the fragment in
     * R.id.container is a T and then returns it.
     */
    private inline fun <reified T> ICSDKStepListFragment.shown() =
        awaitMain { requireActivity().supportFragmentManager.findFragmentById(R.id.container) as? T }

    @Test
    fun loadsTheStepsAndATappedRowOpensTheSlideshow() {
        rule.signIn()
        val list = open()
        assertEquals(3, list.adapter.itemCount)
        // Titles are numbered from one, so adapter position 1 shows "2. Sign in".
        assertEquals("2. Sign in", list.row(1).title())
        list.row(1).performClick()
        list.shown<IPSDKSlideshowFragment>()
    }

    @Test
    fun deletingAStepRenumbersTheOthers() {
        rule.signIn()
        editable()
        val list = open()
        val delete = list.row(1).findViewById<View>(R.id.iv_stepListAdapter_deleteIcon)
        // The delete icon has to be visible on the unpublished guide before it can be clicked.
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        confirm()
        // Deleting step 42 moves step 43 from place 3 to place 2 in the backend, which the wait
        // checks before the list is asserted.
        awaitMain { orders("31").takeIf { it == "41:1, 43:2" } }
        assertEquals(2, list.adapter.itemCount)
        assertEquals("2. Watch", list.row(1).title())
    }

    @Test
    fun aDraggedStepKeepsItsNewPlace() {
        rule.signIn()
        editable()
        val list = open()
        val rv = list.requireView().findViewById<RecyclerView>(R.id.rv_stepList)
        // The drag callback is built around the fragment's adapter, so onMove and clearView act on
        // the same list the screen shows.
        val drag = StepListDragCallback(list.adapter)
        val moved = rv.findContainingViewHolder(list.row(2))!!
        // Moves the row at position 2 (step 43) onto position 0; the orders checked next only
        // appear after clearView ends the drag.
        drag.onMove(rv, moved, rv.findContainingViewHolder(list.row(0))!!)
        drag.clearView(rv, moved)
        awaitMain { orders("31").takeIf { it == "43:1, 41:2, 42:3" } }
        // Waits for the progress bar to go before reading the title, so the assertion sees the
        // list as it stands after the reorder request.
        awaitMain { list.requireView().findViewById<View>(R.id.progress_bar).takeIf { it.visibility == View.GONE } }
        assertEquals("1. Watch", list.row(0).title())
    }

    @Test
    fun aMovedRowOpensItsOwnStep() {
        rule.signIn()
        editable()
        val list = open()
        val rv = list.requireView().findViewById<RecyclerView>(R.id.rv_stepList)
        // Only onMove is called, without clearView, so the click on position 0 comes while the
        // moved row sits there; the slideshow must still open at page 0.
        StepListDragCallback(list.adapter).onMove(rv, rv.findContainingViewHolder(list.row(2))!!, rv.findContainingViewHolder(list.row(0))!!)
        list.row(0).performClick()
        assertEquals(0, list.shown<IPSDKSlideshowFragment>().requireView().findViewById<ViewPager>(R.id.imageViewPager).currentItem)
    }

    @Test
    fun aFailedReorderShowsTheErrorAndHidesTheProgress() {
        rule.signIn()
        editable()
        val list = open()
        // Set after open(), so the steps load normally and only the reorder request meets the
        // failing gateway.
        rule.backend.gatewayDown = true
        val rv = list.requireView().findViewById<RecyclerView>(R.id.rv_stepList)
        val drag = StepListDragCallback(list.adapter)
        val moved = rv.findContainingViewHolder(list.row(2))!!
        drag.onMove(rv, moved, rv.findContainingViewHolder(list.row(0))!!)
        drag.clearView(rv, moved)
        awaitMain { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        assertEquals(View.GONE, list.requireView().findViewById<View>(R.id.progress_bar).visibility)
        // After the failure the backend still holds the original order.
        assertEquals("41:1, 42:2, 43:3", orders("31"))
    }

    @Test
    fun anOwnerUnlocksAndPublishesALockedGuide() {
        val user = rule.signIn()
        // The saved user is given the owner role before the screen opens.
        AppSessionManager(context).saveUser(user.apply { role = "owner" })
        rule.backend.table("steps").add(JsonObject().apply {
            // Tour 32 gets one step here, because open() waits until the list has at least one
            // row.
            addProperty("step_id", "44"); addProperty("tour_id", "32"); addProperty("step_order", "1")
            addProperty("step_type", "image"); addProperty("step_title", "Record")
        })
        val list = open("32")
        list.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ipsdk_action_publish, 0)
        awaitMain { tour("32").takeIf { it["is_published"].asString == "1" } }
        // Besides being published, the tour must also come back with is_locked "0".
        assertEquals("0", tour("32")["is_locked"].asString)
    }

    @Test
    fun capturingAStepAsksForTheOverlayPermissionThenStartsTheService() {
        rule.signIn()
        editable()
        val list = open()
        val activity = list.requireActivity()
        val view = list.requireView()
        view.findViewById<View>(R.id.fab_add_step_btn).performClick()
        view.findViewById<View>(R.id.fab_inline_step_view).performClick()
        // With no overlay permission, the inline capture button opens the system's overlay
        // permission screen, starts no service and leaves the activity open.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(context).nextStartedService)
        assertFalse(activity.isFinishing)

        var captureType: String? = null
        // The receiver is registered before the second click, so the capture broadcast sent after
        // that click is caught.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { captureType = intent.getStringExtra("step_type") }
        }, IntentFilter("event_capture_steps"))
        ShadowSettings.setCanDrawOverlays(true)
        view.findViewById<View>(R.id.fab_inline_step_view).performClick()
        assertEquals(IPSDKCreatorService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        assertTrue(activity.isFinishing)
        // LocalBroadcastManager delivers through a handler on the main looper, so the looper is
        // idled before the captured step type is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("inline", captureType)
    }

    @Test
    fun editOpensTheEditorOfTheStepsType() {
        rule.signIn()
        editable()
        val list = open()
        // Row 2 holds step 43, the video step, so its edit icon must open the video step editor.
        list.row(2).findViewById<View>(R.id.iv_stepListAdapter_editIcon).performClick()
        list.shown<CreateVideoStepFragment>()
    }

    @Test
    fun showMeOpensTheGuideAndGuideMeClosesTheEditorForThePreview() {
        rule.signIn()
        editable()
        val list = open()
        val activity = list.requireActivity()
        list.requireView().findViewById<View>(R.id.btn_stepList_guideMe).performClick()
        assertTrue(activity.isFinishing)
        // Guide me finishes the activity after storing the list fragment's name and a bundle
        // holding tour_id "31" in CreatorApplication.
        assertEquals(ICSDKStepListFragment::class.java.name, CreatorApplication.savedFragmentName)
        assertEquals("31", CreatorApplication.savedBundle!!.getString("tour_id"))

        // The first activity is finishing, so a new list is opened for the Show me button.
        val again = open()
        again.requireView().findViewById<View>(R.id.btn_stepList_showMe).performClick()
        again.shown<IPSDKGuideDetailFragment>()
    }
}
