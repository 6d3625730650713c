/*
 * Launches the home activity as a launcher or the capture service would, and checks which fragment
 * ends up in R.id.container, plus what close, Back and recreation do. Session state is written
 * through AppSessionManager before each launch. CreatorApplication's saved screen carries state
 * from one launch to the next, which is why it is cleared after every test. fromCapture adds the
 * extras the capture service sends for tour 31, and top reads whatever fragment sits in the
 * container, or null.
 */
package org.zenvenix.creator.feature.home

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import org.junit.After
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
import org.zenvenix.creator.BackendRule
import org.zenvenix.creator.IPSDKCreatorService
import org.zenvenix.creator.R
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.categorylist.CategoryListFragment
import org.zenvenix.creator.feature.creator.EditStepFragment
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.login.LoginFragment
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.feature.tooltip.view.CreateToolTipStepFragment
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil
import org.zenvenix.creator.util.CreatorApplication
import org.zenvenix.player.feature.playerGuideList.view.IPSDKPlayerGuidesFragmentPlayer

/** The start: launch routing, and close / back through the home activity. */
@RunWith(RobolectricTestRunner::class)
class HomeDialogActivityTest {
    @get:Rule val rule = BackendRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Writes the session values the launches are routed by, such as the chosen application and
     * player mode.
     */
    private val session = AppSessionManager(app)

    /**
     * Close stores the current screen in CreatorApplication, so clearing it keeps one test's saved
     * screen from routing the next test's launch.
     */
    @After fun forgetSavedScreen() = CreatorApplication.clearSavedState()

    private fun top(home: AppCompatActivity) = home.supportFragmentManager.findFragmentById(R.id.container)
    /**
     * Runs main-looper work posted by dialog buttons and Back before the test checks the result.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Signed in, with the application picked (a capture is started from a guide of it). */
    private fun signInOnApp() {
        rule.signIn()
        // With an application id already set, a launch goes to the requested screen instead of
        // passing through the application list.
        session.applicationId = "11"
    }

    /** What the capture service sends (tour 31 of the seed). */
    private fun fromCapture(navigation: String, stepType: String? = null) = launchHome {
        putExtra("navigation_type", navigation)
        putExtra("tour_id", "31")
        putExtra("tour_title", "Create your first guide")
        // event_data, a default EventData, is sent only together with a step type; step-list
        // launches carry neither.
        stepType?.let { putExtra("step_type", it); putExtra("event_data", EventData()) }
    }

    @Test
    fun launcherRoutesBySessionAndPlayerMode() {
        assertTrue(app is CreatorApplication)
        // When not signed in, the launcher opens the login screen.
        assertTrue(top(launchHome()) is LoginFragment)

        rule.signIn()
        val home = launchHome()
        // No tour id stored: the application list, which picks this package's application and opens its categories.
        awaitMain { top(home) as? CategoryListFragment }
        assertEquals("11", session.applicationId)
        // The CDN signature arrives after sign-in, so it is awaited until it has the "?sig="
        // prefix.
        awaitMain { session.user.cdnSignature?.takeIf { it.startsWith("?sig=") } }
        // The categories are the root: Back asks before closing, and the toolbar offers each action once.
        val bar = home.findViewById<Toolbar>(R.id.toolbar)
        // Of all the toolbar's menu items, only logout is visible on the root screen.
        assertEquals(listOf(R.id.ipsdk_action_logout), (0 until bar.menu.size()).map { bar.menu.getItem(it) }.filter { it.isVisible }.map { it.itemId })
        home.onBackPressed()
        assertEquals(app.getString(R.string.close_app_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        session.setUserMode(true)
        // Player mode sends the same launch to the player's guide list instead.
        assertTrue(top(launchHome()) is IPSDKPlayerGuidesFragmentPlayer)
    }

    @Test
    fun captureIntentsOpenTheEditorOrTheStepListOverTheCategories() {
        signInOnApp()
        // The smartTip and disableElement step types both open the tooltip step editor, while
        // inline opens EditStepFragment.
        assertTrue(top(fromCapture("navigate_to_edit_step", "smartTip")) is CreateToolTipStepFragment)
        assertTrue(top(fromCapture("navigate_to_edit_step", "disableElement")) is CreateToolTipStepFragment)
        assertTrue(top(fromCapture("navigate_to_edit_step", "inline")) is EditStepFragment)

        val home = fromCapture("navigate_to_step_list")
        assertEquals("31", (top(home) as ICSDKStepListFragment).arguments?.getString("tour_id"))
        // The step list's own toolbar (a creator gets no Publish once the guide has loaded) has a
        // Save that reads so; the close label sits beside the bar.
        val bar = top(home)!!.requireView().findViewById<Toolbar>(R.id.toolbar)
        awaitMain { (0 until bar.menu.size()).map { bar.menu.getItem(it) }.filter { it.isVisible }.map { it.itemId }.takeIf { it == listOf(R.id.ipsdk_action_save) } }
        assertEquals(app.getString(R.string.ipsdk_save), (bar.menu.findItem(R.id.ipsdk_action_save).actionView as Button).text)
        // The close icon starts at or after the toolbar's right edge.
        assertTrue(home.findViewById<View>(R.id.iv_close_sdk).left >= home.findViewById<View>(R.id.toolbar).right)
        home.onBackPressed()
        idle()
        // The categories sit under the step list, so Back followed by idle shows them.
        assertTrue(top(home) is CategoryListFragment)
    }

    @Test
    fun aRecreatedActivityKeepsItsScreens() {
        signInOnApp()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("navigation_type", "navigate_to_step_list").putExtra("tour_id", "31")
        // setup followed by recreate rebuilds the activity from its saved state while the same
        // intent still asks for the step list.
        val home = Robolectric.buildActivity(IPSDKHomeDialogActivity::class.java, intent).setup().recreate().get()
        // the restored step list stays, with no second one stacked over it
        assertEquals(1, home.supportFragmentManager.backStackEntryCount)
        assertTrue(top(home) is ICSDKStepListFragment)
    }

    @Test
    fun theOverlayDialogsOkTakesAPlainCancelListener() {
        var cancelled = false
        // The listener is a plain lambda; pressing the dialog's positive button must call it once
        // the looper has run.
        CommonUtil.showOverlayPermissionDialog(launchHome(), { cancelled = true })
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(cancelled)
    }

    @Test
    fun closeSavesTheStepListAndARestartBringsItBack() {
        signInOnApp()
        val home = fromCapture("navigate_to_step_list")
        home.findViewById<View>(R.id.iv_close_sdk).performClick()
        assertTrue(home.isFinishing)

        val again = launchHome()
        // The relaunch restores tour 31's step list, and the saved name is cleared once it has
        // been used.
        assertEquals("31", awaitMain { top(again) as? ICSDKStepListFragment }.arguments?.getString("tour_id"))
        assertNull(CreatorApplication.savedFragmentName)
    }

    @Test
    fun closeOnTheEditorStopsTheCaptureServiceAndLeaves() {
        signInOnApp()
        val home = fromCapture("navigate_to_edit_step", "inline")
        home.findViewById<View>(R.id.iv_close_sdk).performClick()
        // nextStoppedService records the stop request, which must name IPSDKCreatorService.
        assertEquals(IPSDKCreatorService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun backAsksBeforeLeavingTheRootAndLetsTheEditorAskFirst() {
        val login = launchHome()
        // A saved screen is set before Back on the login screen. Confirming the close dialog
        // clears it and finishes the activity.
        CreatorApplication.savedFragmentName = ICSDKStepListFragment::class.java.name
        CreatorApplication.savedBundle = Bundle()
        login.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(CreatorApplication.savedFragmentName)
        assertTrue(login.isFinishing)

        signInOnApp()
        val editor = fromCapture("navigate_to_edit_step", "smartTip")
        // On the editor, Back shows the discard-step question first, and the activity stays open.
        editor.onBackPressed()
        assertEquals(app.getString(R.string.discard_step), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(editor.isFinishing)
    }
}
