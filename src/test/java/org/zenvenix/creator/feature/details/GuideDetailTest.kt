/*
 * Robolectric tests of the guide detail. They cover the step counter, the video and slideshow
 * tabs, each step's audio, the viewing-time events the backend stores and the offline retry view.
 * They also cover the detail opened from the home activity's step list. The setup signs in and
 * waits for the CDN signature and the analytics client secret before any test runs. It gives every
 * stored step an audio path and records each data source the media player is asked to play. Guide
 * 31 is expected to have three steps and no video, and guide 32 a video.
 */
package org.zenvenix.creator.feature.details

import GarroNia.OPEN_BRACE.InsightAnalyticsManager
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import GarroNia.OPEN_BRACE.ImageSlideshowFragment
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertNotNull
import org.zenvenix.creator.feature.details.fragment.IPSDKSlideshowFragment
import org.zenvenix.creator.feature.details.fragment.IPSDKVideoFragment
import org.zenvenix.creator.restapi.model.TourSteps
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.util.DataSource
import org.zenvenix.creator.BackendRule
import org.zenvenix.creator.R
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.cdnSignature.CDNSignatureRepository
import org.zenvenix.creator.feature.details.activity.IPSDKGuideDetailActivity
import org.zenvenix.creator.feature.home.launchHome
import org.zenvenix.creator.util.AppSessionManager
import java.time.Duration

/** "Show me": the guide detail (tabs, slideshow, step audio) in the detail activity, and its offline state. */
@RunWith(RobolectricTestRunner::class)
class GuideDetailTest {
    @get:Rule val rule = BackendRule()
    private val app = RuntimeEnvironment.getApplication()
    /** The audio the app asked to play; every one plays. */
    private val audio = ArrayList<DataSource>()

    @Before
    fun signIn() {
        val user = rule.signIn()
        CDNSignatureRepository(app).requestCdnSignature(user.organizationId)
        // The signature request answers asynchronously, and the wait ends once the signature is
        // saved in the session.
        awaitMain { AppSessionManager(app).user.cdnSignature }
        AppSessionManager(app).applicationId = "11"  // the application picked after signing in
        InsightAnalyticsManager.getOrCreateInstance()!!.registerClient(app)
        awaitMain { AppSessionManager(app).appClientSecret }
        // Every stored step gets its own audio path, so a played source shows which step asked for
        // it: step 42 gets /audio/42.mp3.
        rule.backend.table("steps").forEach { it.asJsonObject.addProperty("step_audio", "/audio/" + it.asJsonObject["step_id"].asString + ".mp3") }
        // Every source plays: each gets a length of 1000 ms and no preparation delay, and is
        // recorded in the order asked.
        ShadowMediaPlayer.setMediaInfoProvider { audio.add(it); ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    /**
     * detail() keeps the controller for recreate(), while openDetail() needs only the activity.
     */
    private fun openDetail(id: String = "31") = detail(id).get()

    private fun detail(id: String = "31") = Robolectric.buildActivity(
        IPSDKGuideDetailActivity::class.java,
        Intent(app, IPSDKGuideDetailActivity::class.java).putExtra("tour_id", id).putExtra("tour_title", "Create your first guide")
    ).setup()

    /** Lets the pager's page animation end and draws a frame, which moves the pager to its page. */
    private fun idle(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Drawing onto a 1 by 1 bitmap is enough to run a draw pass.
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    /**
     * Counts the view itself and, recursively, every descendant that has that id.
     */
    private fun count(view: View, id: Int): Int =
        (if (view.id == id) 1 else 0) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).sumOf { count(g.getChildAt(it), id) } } ?: 0)

    @Test
    fun theDetailActivityShowsTheGuidesStepsWithPrevNextTheirAudioAndPushesViewingTime() {
        val activity = openDetail()
        val counter = awaitMain { activity.findViewById<TextView>(R.id.step_current_count)?.takeIf { it.text.isNotEmpty() } }
        val signature = AppSessionManager(app).user.cdnSignature
        assertEquals("Create your first guide", activity.supportActionBar!!.title)
        assertEquals("1/3", counter.text.toString())
        // no video for this guide: the pager opens on the slideshow tab
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        // Tab 0 is the video tab and tab 1 the slideshow.
        assertEquals(1, tabs.selectedTabPosition)

        activity.findViewById<View>(R.id.iv_stepDetail_NextPage).performClick()
        idle(activity)
        assertEquals("2/3", counter.text.toString())
        // The second step is step 42, and its source is the audio path with the session's CDN
        // signature appended.
        assertEquals(DataSource.toDataSource("/audio/42.mp3$signature"), audio.last())
        activity.findViewById<View>(R.id.iv_stepDetail_backPage).performClick()
        idle(activity)
        assertEquals("1/3", counter.text.toString())

        // leaving the slideshow tab pushes its viewing time; switching tabs leaves one tab view in each tab
        tabs.getTabAt(0)!!.select()
        // Events reach the backend asynchronously, so the test waits for the first stored one.
        val event = awaitMain { rule.backend.table("events").firstOrNull()?.toString() }
        assertTrue(event, event.contains("mi_showme_play") && event.contains("ppt"))
        tabs.getTabAt(1)!!.select()
        idle(activity)
        // After the tabs were switched back and forth, each tab's view still holds exactly one
        // tab_name view, so none was added twice.
        assertEquals(listOf(1, 1), (0..1).map { count(tabs.getTabAt(it)!!.view, R.id.tab_name) })
    }

    @Test
    fun aGuideWithAVideoOpensOnItsVideoTabAndLeavingItPushesTheWatchingTime() {
        val activity = openDetail("32")
        // Both tabs appear only once the guide with a video has loaded.
        val tabs = awaitMain { activity.findViewById<TabLayout>(R.id.tab_layout)?.takeIf { it.tabCount == 2 } }
        assertEquals(0, tabs.selectedTabPosition)
        tabs.getTabAt(1)!!.select()
        idle(activity)
        val event = awaitMain { rule.backend.table("events").firstOrNull()?.toString() }
        assertTrue(event, event.contains("\"type\":\"video\""))
        // shown and left again: the second span starts when it was shown again
        tabs.getTabAt(0)!!.select()
        idle(activity)
        tabs.getTabAt(1)!!.select()
        val e = awaitMain { rule.backend.table("events").map { it.toString() }.takeIf { it.size == 2 } }
        // Reads a number field from an event's JSON text: "eventStartTime":5000 gives 5000.
        fun time(i: Int, name: String) = Regex("\"$name\":(\\d+)").find(e[i])!!.groupValues[1].toLong()
        assertTrue(e.toString(), time(1, "eventStartTime") >= time(0, "eventEndTime"))
    }

    @Test
    fun aSlideshowKeepsItsOwnStepsUnderAnotherAndOverARecreation() {
        val detail = detail()
        val fm = detail.get().supportFragmentManager
        awaitMain { detail.get().findViewById<TextView>(R.id.step_current_count)?.takeIf { it.text.isNotEmpty() } }
        // A second slideshow with one empty step goes over the detail on the back stack.
        fm.beginTransaction().replace(R.id.container, IPSDKSlideshowFragment.create(listOf(TourSteps()), "", 0, null))
            .addToBackStack(null).commit()
        idle(detail.get())
        // its own three steps, not the other slideshow's one
        val shown = { awaitMain { detail.get().findViewById<TextView>(R.id.step_current_count)?.takeIf { it.isShown && it.text.toString() == "1/3" } } }
        fm.popBackStack()
        idle(detail.get())
        shown()
        detail.recreate()
        shown()
    }

    @Test
    fun pagesWhoseViewIsRebuiltOrNeverBuiltKeepWorking() {
        // The slideshow page is added and removed while the host is only created; beyond that, the
        // test checks only that no step throws.
        val host = Robolectric.buildActivity(IPSDKGuideDetailActivity::class.java).create()
        val fm = host.get().supportFragmentManager
        val image = ImageSlideshowFragment()
        fm.beginTransaction().add(R.id.container, image).commitNow()
        fm.beginTransaction().remove(image).commitNow()
        host.start().resume()
        val video = IPSDKVideoFragment.newInstance().apply { configure(app, null, "http://127.0.0.1/v.mp4") }
        fm.beginTransaction().add(R.id.container, video).commitNow()
        // Detaching destroys the video page's view and attaching builds it again, and the rebuilt
        // PlayerView must still have a player.
        fm.beginTransaction().detach(video).commitNow()
        fm.beginTransaction().attach(video).commitNow()
        assertNotNull(video.requireView().findViewById<PlayerView>(R.id.videoFullScreenPlayer).player)
    }

    @Test
    fun withoutAConnectionTheDetailShowsRetryWhichLoadsTheGuideOnceOnline() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With no active network, the device looks offline.
        connectivity.setActiveNetworkInfo(null)
        val activity = openDetail()
        idle(activity)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.view_no_internet).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tab_layout).visibility)

        // A connected Wi-Fi network, so that the retry can load the guide.
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        activity.findViewById<View>(R.id.bt_no_internet_retry).performClick()
        val counter = awaitMain { activity.findViewById<TextView>(R.id.step_current_count)?.takeIf { it.text.isNotEmpty() } }
        assertEquals("1/3", counter.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.view_no_internet).visibility)
    }

    @Test
    fun aGuideThatFailsToLoadOffersRetry() {
        // The test expects guide 99 to fail to load, which shows the retry button.
        val activity = openDetail("99")
        awaitMain { activity.findViewById<View>(R.id.bt_no_internet_retry).takeIf { it.isShown } }
    }

    /**
     * Starts the home activity with extras that ask for the step list of guide 31.
     */
    private fun openStepList() = launchHome {
        putExtra("navigation_type", "navigate_to_step_list")
        putExtra("tour_id", "31")
        putExtra("tour_title", "Create your first guide")
    }

    @Test
    fun showMeInTheStepListOpensTheDetailInTheHomeActivity() {
        val home = openStepList()
        awaitMain { home.findViewById<View>(R.id.btn_stepList_showMe)?.takeIf { it.isShown } }.performClick()
        val counter = awaitMain { home.findViewById<TextView>(R.id.step_current_count)?.takeIf { it.text.isNotEmpty() } }
        assertEquals("1/3", counter.text.toString())
        assertEquals("Create your first guide", home.findViewById<TextView>(R.id.tv_title).text.toString())
    }

    @Test
    fun tappingAStepInTheStepListOpensTheSlideshowAtThatStep() {
        val home = openStepList()
        // Row 1 is the second of the three steps, so the slideshow opens at 2/3 and plays the
        // audio of step 42.
        awaitMain { home.findViewById<RecyclerView>(R.id.rv_stepList)?.takeIf { it.childCount == 3 } }.getChildAt(1).performClick()
        idle(home)
        assertEquals("2/3", home.findViewById<TextView>(R.id.step_current_count).text.toString())
        assertEquals(DataSource.toDataSource("/audio/42.mp3" + AppSessionManager(app).user.cdnSignature), audio.last())
    }
}
