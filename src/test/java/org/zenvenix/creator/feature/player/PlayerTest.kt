/*
 * Plays guides through IPSDKPlayerService over a real activity. setUp signs in, waits for the CDN
 * signature and the analytics client secret, and lets ShadowMediaPlayer accept only /audio/1.mp3
 * and /audio/2.mp3 with that signature appended. play passes step JSON to PlayerSDKUtils, which
 * requests the service; startRequestedService builds it from that intent. Tests then wait for step
 * views in the screen's content, tap through them and read the events table the backend recorded.
 * screen must be set before message is called, because each message step names screen's class.
 */
package org.zenvenix.creator.feature.player

import GarroNia.OPEN_BRACE.InsightAnalyticsManager
import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.content.Intent
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.zenvenix.creator.BackendRule
import org.zenvenix.creator.R
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.IPSDKPlayerService
import org.zenvenix.creator.feature.cdnSignature.CDNSignatureRepository
import org.zenvenix.creator.feature.details.activity.IPSDKGuideDetailActivity
import org.zenvenix.creator.feature.home.launchHome
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.player.PlayerSDKUtils
import java.time.Duration
import android.app.NotificationManager
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import org.zenvenix.creator.feature.tooltip.view.service.ICSDKTooltipPreviewService
import org.zenvenix.creator.restapi.model.TourPostTour

/** "Play a guide": the player service plays a guide's steps over the current screen. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val rule = BackendRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept so stop() can destroy the service; null when a test never started one or destroyed it
     * itself.
     */
    private var service: ServiceController<IPSDKPlayerService>? = null
    /** The screen the guide plays over. */
    private lateinit var screen: Activity

    @Before
    fun setUp() {
        val user = rule.signIn()
        CDNSignatureRepository(app).requestCdnSignature(user.organizationId)
        // The request answers asynchronously; the signature shows up on the stored user and is
        // appended to the playable audio paths below.
        val signature = awaitMain { AppSessionManager(app).user.cdnSignature }
        AppSessionManager(app).applicationId = "11"  // the application picked after signing in
        InsightAnalyticsManager.getOrCreateInstance()!!.registerClient(app)
        // Playback waits until registering the analytics client has stored a client secret.
        awaitMain { AppSessionManager(app).appClientSecret }
        // audio under /audio/ plays, any other fails
        val playable = (1..2).map { DataSource.toDataSource("/audio/$it.mp3$signature") }
        // MediaInfo(1000, 0) gives a 1000 ms track with no preparation delay; a null result makes
        // any other source fail, e.g. /missing/1.mp3.
        ShadowMediaPlayer.setMediaInfoProvider { if (it in playable) ShadowMediaPlayer.MediaInfo(1000, 0) else null }
        screen = Robolectric.buildActivity(IPSDKGuideDetailActivity::class.java).setup().get()
    }

    @After
    fun stop() {
        service?.destroy()
    }

    /**
     * Advances the main looper's clock, running delayed posts that fall due within that time.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun content() = screen.findViewById<ViewGroup>(android.R.id.content)

    /**
     * step_id also sets the order and titles, so "2" gives "Step 2", and activityClassName ties
     * the step to the current screen.
     */
    private fun message(id: String, audio: String) = """{"step_id":"$id","tour_id":"31","application_id":"11","step_order":"$id",
        "step_title":"Step $id","step_description":"About $id","step_type":"message","step_audio":"$audio",
        "step_settings":"{\"activityClassName\":\"${screen.javaClass.name}\",\"message_position\":\"bottom\"}"}"""

    /** Plays the guide as the step list's guide me and the player mode do, and starts the service they asked for. */
    private fun play(steps: String) {
        PlayerSDKUtils.getInstance().executeInlineSteps(screen, 0, """{"tour_id":31,"steps":[$steps]}""")
        startRequestedService()
    }

    private fun startRequestedService() {
        // Robolectric records the start request instead of running the service, so it is built by
        // hand with that intent, flags 0 and start id 1.
        val intent = awaitMain { shadowOf(app).nextStartedService }
        assertEquals(IPSDKPlayerService::class.java.name, intent.component!!.className)
        service = Robolectric.buildService(IPSDKPlayerService::class.java, intent).create().startCommand(0, 1)
        // One second lets the service's first delayed work run.
        idleFor(1)
    }

    @Test
    fun aGuidePlaysStepByStepOverTheScreenAndPushesItsPlayEvent() {
        play(message("1", "/audio/1.mp3") + "," + message("2", "/audio/2.mp3"))
        val notifications = app.getSystemService(NotificationManager::class.java)
        // The service needs a notification channel that is not disabled.
        assertTrue(notifications.getNotificationChannel("player_service_channel").importance > NotificationManager.IMPORTANCE_NONE)
        val card = awaitMain { content().findViewById<View>(4988) }
        assertEquals("Step 1", card.findViewById<TextView>(R.id.tvMessageTitle).text.toString())
        // The step counter reads 1 of the 2 steps played.
        assertTrue(card.findViewById<TextView>(R.id.btMessageStepNo).text.startsWith("1/2"))
        card.findViewById<View>(R.id.btMessageNextStep).performClick()
        val second = awaitMain { content().findViewById<View>(4988)?.takeIf { it !== card } }
        // On the last step the next button reads as finish.
        assertEquals(app.getString(R.string.ipsdk_finish_step), second.findViewById<TextView>(R.id.btMessageNextStep).text.toString())

        second.findViewById<View>(R.id.btMessageNextStep).performClick()
        idleFor(1)
        assertEquals(app.getString(R.string.finish_guide), ShadowToast.getTextOfLatestToast())
        // Finishing the guide sends a play event that lands in the backend's events table.
        val event = awaitMain { rule.backend.table("events").firstOrNull()?.toString() }
        assertTrue(event, event.contains("mi_guide_play"))
    }

    @Test
    fun aTapOnTheButtonOfAnInlineStepMovesThePlayerOn() {
        // A real Button labelled Go is the target the inline step matches by class and text.
        val button = Button(screen).apply { text = "Go" }
        content().addView(button)
        play(message("1", "/audio/1.mp3") + """,{"step_id":"2","tour_id":"31","step_order":"2","step_title":"Tap","step_type":"inline",
            "step_audio":"/audio/2.mp3","step_settings":"{\"viewClassName\":\"android.widget.Button\",\"viewText\":\"Go\"}"},""" +
            message("3", "/audio/1.mp3"))
        val card = awaitMain { content().findViewById<View>(4988) }
        card.findViewById<View>(R.id.btMessageNextStep).performClick()
        val decor = screen.window.decorView
        // idleFor runs inside the block so time moves on for every attempt, until step 2's tooltip
        // has a width.
        awaitMain { idleFor(1); decor.findViewById<View>(R.id.tvTooltipTitle)?.takeIf { it.width > 0 } }
        val at = IntArray(2).also { button.getLocationInWindow(it) }
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // The tap lands 5 px inside the button's top-left corner and goes through the decor
            // view, where the player's overlay sees it.
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + 5f, at[1] + 5f, 0))
        val last = awaitMain { content().findViewById<View>(4988)?.takeIf { it !== card } }
        assertEquals("Step 3", last.findViewById<TextView>(R.id.tvMessageTitle).text.toString())
    }

    @Test
    fun aMessageStepWhoseAudioFailsStillShowsMovesOnAndIsReported() {
        // Step 1's audio is outside the playable set, so its playback fails.
        play(message("1", "/missing/1.mp3") + "," + message("2", "/audio/2.mp3"))
        val card = awaitMain { content().findViewById<View>(4988) }
        card.findViewById<View>(R.id.btMessageNextStep).performClick()
        val second = awaitMain { content().findViewById<View>(4988)?.takeIf { it !== card } }
        assertEquals("Step 2", second.findViewById<TextView>(R.id.tvMessageTitle).text.toString())
        second.findViewById<View>(R.id.btMessageNextStep).performClick()
        val event = awaitMain { rule.backend.table("events").firstOrNull()?.toString() }
        // Both steps are reported, including the one whose audio failed.
        assertTrue(event, event.contains("\"imageName\":\"Step 1\"") && event.contains("\"imageName\":\"Step 2\""))
    }

    @Test
    fun anImageStepIsTimedFromWhenItShows() {
        play("""{"step_id":"1","tour_id":"31","application_id":"11","step_order":"1","step_title":"Look","step_type":"image",
            "image_url":"/i","step_audio":"/audio/1.mp3"}""")
        awaitMain { content().findViewById<View>(4987) }.findViewById<View>(R.id.btn_imageStepPlayer_next).performClick()
        val event = awaitMain { rule.backend.table("events").firstOrNull()?.toString() }
        // \b rules out StartTime equal to 0 but not to, say, 05 or 1200, since those continue with
        // a digit.
        assertTrue(event, event.contains("StartTime") && !Regex("StartTime\":0\\b").containsMatchIn(event))
    }

    @Test
    fun thePlayerWaitsForAStepsScreenAndStopsWhileNoScreenIsHeld() {
        val first = Robolectric.buildActivity(IPSDKGuideDetailActivity::class.java).setup()
        screen = first.get()
        // The step names AppCompatActivity, so the guide detail screen does not match it.
        play(message("1", "/audio/1.mp3").replace(screen.javaClass.name, AppCompatActivity::class.java.name))
        first.pause().stop().destroy()
        // Real time passes while no activity is held, with the service still running.
        Thread.sleep(1500)  // the player checks for the step's screen while none is held
        val next = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        screen = next.get()
        // The card appears once an activity of the named class is shown.
        awaitMain { content().findViewById<View>(4988) }
        next.pause().stop().destroy()
        service!!.destroy()
        // Destroyed here and cleared so stop() does not destroy it a second time.
        service = null
    }

    @Test
    fun theTooltipPreviewSkipsAStepWithoutSettings() {
        // A step with only an id has no settings; the test passes when the close button can still
        // be tapped without a crash.
        ICSDKTooltipPreviewService.getInstance().showTour(Gson().fromJson("""{"tour_id":34,"steps":[{"step_id":"51"}]}""", TourPostTour::class.java))
        screen.window.decorView.findViewById<View>(4989).findViewById<View>(R.id.bt_tooltipPreviewClose).performClick()
    }

    @Test
    fun aStepWhoseElementIsNotOnTheScreenEndsInTheNoElementAlert() {
        play("""{"step_id":"1","tour_id":"31","step_order":"1","step_title":"Tap","step_type":"inline",
            "step_audio":"/audio/1.mp3","step_settings":"{\"viewIdName\":\"no_such_view\"}"}""")
        idleFor(2)
        val dialog = awaitMain(20000) { ShadowDialog.getLatestDialog() }
        assertEquals(app.getString(R.string.no_element_found), dialog.findViewById<TextView>(android.R.id.message).text.toString())
        // The missing view ends in the no-element dialog, and no step card is left on the screen.
        assertNull(content().findViewById<View>(4988))
    }

    @Test
    fun guideMeInTheStepListPlaysTheGuideOverTheNextScreen() {
        val tour = rule.backend.table("tours").first { it.asJsonObject["tour_id"].asString == "31" }.asJsonObject
        // The tour is marked as mobile before the home activity opens its step list.
        tour.addProperty("tour_settings", """{"tourType":"mobile"}""")
        // The extras open the home activity directly on the step list of tour 31.
        val home = Robolectric.buildActivity(
            IPSDKHomeDialogActivity::class.java,
            Intent(app, IPSDKHomeDialogActivity::class.java).putExtra("navigation_type", "navigate_to_step_list")
                .putExtra("tour_id", "31").putExtra("tour_title", "Create your first guide")
        ).setup()
        awaitMain { home.get().findViewById<View>(R.id.btn_stepList_guideMe)?.takeIf { it.isShown } }.performClick()
        // the step list closes its screen; the guide plays over whatever screen comes next
        home.pause().stop().destroy()
        screen = Robolectric.buildActivity(IPSDKGuideDetailActivity::class.java).setup().get()
        startRequestedService()
        val popup = awaitMain { content().findViewById<View>(4987) }
        // The guide in the backend has three steps, and the first is an image step.
        assertTrue(popup.findViewById<TextView>(R.id.tv_imageStepPlayer_imageStepNo).text.startsWith("1/3"))
    }

    @Test
    fun playerModeListsThePublishedGuidesAndPlaysTheTappedOne() {
        // Player mode is stored before home opens, so home lists the published guides.
        AppSessionManager(app).setUserMode(true)
        val home = launchHome()
        val list = awaitMain {
            (home.supportFragmentManager.findFragmentById(R.id.container)?.view as? ListView)?.takeIf { (it.adapter?.count ?: 0) > 0 }
        }
        assertEquals(listOf("Create your first guide"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        list.performItemClick(null, 0, 0)
        // The guide plays over the home activity itself.
        screen = home
        startRequestedService()
        val popup = awaitMain { content().findViewById<View>(4987) }
        assertTrue(popup.findViewById<TextView>(R.id.tv_imageStepPlayer_imageStepNo).text.startsWith("1/3"))
    }
}
