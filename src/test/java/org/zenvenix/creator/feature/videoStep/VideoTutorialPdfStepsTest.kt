/*
 * Drives the video, tutorial and PDF step screens end to end under Robolectric against the backend
 * held by BackendRule. Each test signs in and opens tour 31 in the home activity's step list
 * through addStep. It then taps the add button to reach a screen, answers its file picker through
 * pick, and saves. Results are checked in the backend's "steps" table and stored file bytes, and
 * by which fragment now fills R.id.container. The helpers share the lateinit activity that addStep
 * assigns, so addStep (or an earlier test step that sets it) must run before click, pick, show or
 * onTop. awaitMain is used to wait until its block gives a non-null value, which is why conditions
 * are written as takeIf { it }.
 */
package org.zenvenix.creator.feature.videoStep

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.VideoTrimActivity
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.zenvenix.creator.BackendRule
import org.zenvenix.creator.R
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.ftpFileUpload.UploadFileUtils
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.feature.tutorial.createTurorial.view.CreateTutorialPDFStepFragment
import org.zenvenix.creator.feature.tutorial.createTurorial.view.IPSDKCreateTutorialStepFragment
import org.zenvenix.creator.feature.videoStep.fragment.CreateVideoStepFragment
import org.zenvenix.creator.feature.videoTrimmer.CompressOption
import org.zenvenix.creator.feature.videoTrimmer.TrimVideoOptions
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TutorialStepSettings
import org.zenvenix.creator.restapi.model.UploadInfo
import org.zenvenix.creator.util.AppSessionManager
import java.io.File
import java.io.RandomAccessFile
import kotlin.random.Random

/** The video, tutorial and PDF step screens, opened in the home activity as the step list opens them. */
@RunWith(RobolectricTestRunner::class)
class VideoTutorialPdfStepsTest {
    /**
     * Supplies the in-memory backend (its tables, stored files and refuseBlocks switch) and the
     * signIn used before every test.
     */
    @get:Rule val rule = BackendRule()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Assigned only by addStep; every helper that reads it fails with an uninitialized-property
     * error if called first.
     */
    private lateinit var activity: IPSDKHomeDialogActivity

    /**
     * Runs before each test: a signed-in session is needed by every screen and request below.
     */
    @Before
    fun signIn() {
        rule.signIn()
        // Storage read permission is granted on the shadow application before any screen reads a
        // picked file.
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Tour 31 already holds three steps, so a fourth saved step gets step_order "4". The 1,200,000
     * random bytes make the byte comparison with the stored video meaningful.
     */
    @Test
    fun aPickedVideoIsSavedInBlocksAsAVideoStepAndItsDownloadIsTrimmedAndSavedAgain() {
        val video = file("intro.mp4", 1_200_000)
        val screen = addStep<CreateVideoStepFragment>("{\"tourType\":\"mobile\"}", R.id.fab_video_step_view)
        click(screen, R.id.bt_createVideo_uploadButton)
        pick(video)
        assertEquals(View.VISIBLE, screen.requireView().findViewById<View>(R.id.epv_video_step_player).visibility)
        screen.requireView().findViewById<EditText>(R.id.et_videoStep_title).setText("Watch the intro")
        click(screen, R.id.bt_video_step_save)
        val step = awaitMain { storedStep("step_title", "Watch the intro") }
        assertEquals("video", step.get("step_type").asString)
        assertEquals("4", step.get("step_order").asString)
        val firstVideo = step.get("step_video_id").asString
        assertArrayEquals(video.readBytes(), rule.backend.file(firstVideo))
        // The save also leaves the video screen; waiting for that keeps the next show from racing
        // the pending pop.
        awaitMain { (onTop() !is CreateVideoStepFragment).takeIf { it } }

        // The step list opens the saved step with its stored video; the trimmer works on a downloaded copy.
        val saved = tour().steps.first { it.step_title == "Watch the intro" }
        // The CDN signature from the session is appended to the stored URL, matching the value the
        // edit screen is handed.
        val signature = awaitMain { AppSessionManager(context).user.cdnSignature }
        val edit = show(CreateVideoStepFragment().apply {
            setVideoUrl(saved.step_video_url + signature)
            setSteps(saved)
        })
        click(edit, R.id.iv_video_trimmer)
        // The trimmer button starts VideoTrimActivity for a result; its intent is captured so the
        // trimmer can be built with the same extras.
        val trim = awaitMain { shadowOf(activity).nextStartedActivityForResult }
        val trimmer = Robolectric.buildActivity(VideoTrimActivity::class.java, trim.intent).setup().get()
        // The Save button is found by its label anywhere in the content tree, since the test has
        // no id for it.
        button(trimmer.findViewById(android.R.id.content), context.getString(R.string.ipsdk_save)).performClick()
        awaitMain { trimmer.isFinishing.takeIf { it } }
        // Hands the trimmer's result code and intent back to the home activity as if the trimmer
        // had returned normally.
        shadowOf(activity).receiveResult(trim.intent, shadowOf(trimmer).resultCode, shadowOf(trimmer).resultIntent)
        click(edit, R.id.bt_video_step_save)
        // Waits until the same step points at a new video id, which shows that the trimmed copy
        // was uploaded again and not left on the first upload.
        val updated = awaitMain { storedStep("step_title", "Watch the intro")?.takeIf { it.get("step_video_id").asString != firstVideo } }
        assertArrayEquals(video.readBytes(), rule.backend.file(updated.get("step_video_id").asString))
    }

    /**
     * 100L * 1024 * 1024 = 104,857,600 bytes, created sparse with setLength so no data is written;
     * the screen must reject it and keep the player hidden.
     */
    @Test
    fun aVideoOf100MbIsRefusedAndAFailedBlockSavesNoStep() {
        val screen = addStep<CreateVideoStepFragment>("{\"tourType\":\"mobile\"}", R.id.fab_video_step_view)
        click(screen, R.id.bt_createVideo_uploadButton)
        pick(File(context.cacheDir, "long.mp4").apply { RandomAccessFile(this, "rw").use { it.setLength(100L * 1024 * 1024) } })
        assertEquals(context.getString(R.string.video_size_validation_message), alert().message())
        assertEquals(View.GONE, screen.requireView().findViewById<View>(R.id.epv_video_step_player).visibility)

        // From here the backend fails block uploads, so the second, small video reaches upload and
        // then fails.
        rule.backend.refuseBlocks = true
        click(screen, R.id.bt_createVideo_uploadButton)
        pick(file("short.mp4", 300_000))
        screen.requireView().findViewById<EditText>(R.id.et_videoStep_title).setText("Never saved")
        click(screen, R.id.bt_video_step_save)
        awaitMain { alert().message().takeIf { it == context.getString(R.string.some_thing_went_wrong) } }
        // A failed upload must leave no row in "steps" and keep the video screen on top for
        // another attempt.
        assertEquals(null, storedStep("step_title", "Never saved"))
        assertTrue(onTop() is CreateVideoStepFragment)
    }

    /**
     * Width 90 and height 70 are typed as text and must come back unchanged as strings in the
     * stored step_settings JSON.
     */
    @Test
    fun aTutorialSlideWithAVideoIsSavedInBlocksAndBackWithEditsAsksFirst() {
        val video = file("slide.mp4", 700_000)
        val screen = addStep<IPSDKCreateTutorialStepFragment>("{\"tutorialTourType\":\"tutorial\"}")
        screen.requireView().findViewById<EditText>(R.id.edt_createTutorialScreen_TutorialDesc).setText("Welcome aboard")
        screen.requireView().findViewById<EditText>(R.id.edtTutorialModelWidth).setText("90")
        screen.requireView().findViewById<EditText>(R.id.edtTutorialModelHeight).setText("70")
        click(screen, R.id.tvTutorialUploadVideo)
        pick(video)

        // With edits pending, back must ask first; the negative button keeps the screen.
        activity.onBackPressed()
        assertEquals(context.getString(R.string.discard_step), alert().message())
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(onTop() is IPSDKCreateTutorialStepFragment)

        click(screen, R.id.btCreate)
        val step = awaitMain { storedStep("step_description", "Welcome aboard") }
        // A tutorial slide is stored as "textSlide", and its settings carry the media kind
        // "video".
        assertEquals("textSlide", step.get("step_type").asString)
        val settings = Gson().fromJson(step.get("step_settings").asString, TutorialStepSettings::class.java)
        assertEquals(listOf("video", "90", "70"), listOf(settings.stepType, settings.stepWidth, settings.stepHeight))
        assertArrayEquals(video.readBytes(), rule.backend.file(step.get("step_video_id").asString))
        awaitMain { (onTop() !is IPSDKCreateTutorialStepFragment).takeIf { it } }
    }

    /**
     * The PDF is a real one-page file, so the upload and the bytes compared afterwards are a valid
     * document.
     */
    @Test
    fun aPdfUnder5MbIsUploadedAndSavedAsAPdfSlide() {
        val pdf = File(context.cacheDir, "guide.pdf").apply { writeBytes(onePagePdf()) }
        val screen = addStep<CreateTutorialPDFStepFragment>("{\"tutorialTourType\":\"upload\"}")
        click(screen, R.id.bt_createPDF_uploadButton)
        // The screen keeps the picked copy, then shows its first page; Robolectric has no PDF renderer, so that part throws here.
        runCatching { pick(pdf) }
        click(screen, R.id.bt_pdfStep_save)
        val step = awaitMain { storedStep("step_type", "textSlide") }
        val settings = Gson().fromJson(step.get("step_settings").asString, TutorialStepSettings::class.java)
        assertEquals("pdf", settings.stepType)
        // The stored file id is taken as the last path segment of pdfUrl; for example
        // ".../files/abc" gives "abc".
        val fileId = settings.pdfUrl!!.substringAfterLast('/')
        assertArrayEquals(pdf.readBytes(), rule.backend.file(fileId))
        awaitMain { (onTop() !is CreateTutorialPDFStepFragment).takeIf { it } }
    }

    /**
     * 5L * 1024 * 1024 = 5,242,880 bytes is refused, so "under 5Mb" means strictly less. Saving
     * with no accepted file then shows the fixed message asserted below.
     */
    @Test
    fun aPdfOf5MbIsRefusedAndBackThenAsksBeforeLeavingWithoutASave() {
        val screen = addStep<CreateTutorialPDFStepFragment>("{\"tutorialTourType\":\"upload\"}")
        click(screen, R.id.bt_createPDF_uploadButton)
        pick(File(context.cacheDir, "manual.pdf").apply { RandomAccessFile(this, "rw").use { it.setLength(5L * 1024 * 1024) } })
        assertEquals(context.getString(R.string.pdf_size_validation_message), alert().message())
        click(screen, R.id.bt_pdfStep_save)
        assertEquals("Please select a valid PDF File.", alert().message())

        activity.onBackPressed()
        assertEquals(context.getString(R.string.discard_step), alert().message())
        // The positive button discards: the screen leaves the container and tour 31 keeps its
        // three steps.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals(screen, onTop())
        assertEquals(3, tour().steps.size)
    }

    /**
     * A standalone UploadFileUtils records each callback as "info" (a fileId came back) or as the
     * failure message, in arrival order. One request before logout and one after must give exactly
     * ["info", "Invalid access token"].
     */
    @Test
    fun anUploadInfoRefusedForAnEndedSessionIsReportedToTheUploaderAndTheVideoScreen() {
        val screen = addStep<CreateVideoStepFragment>("{\"tourType\":\"mobile\"}", R.id.fab_video_step_view)
        click(screen, R.id.bt_createVideo_uploadButton)
        pick(file("late.mp4", 300_000))
        screen.requireView().findViewById<EditText>(R.id.et_videoStep_title).setText("Too late")
        val outcomes = ArrayList<String?>()
        val uploader = UploadFileUtils(context).apply {
            setFileInformationListener(object : UploadFileUtils.FileInfoListener {
                override fun onUploadInfo(videoData: UploadInfo?) { outcomes.add(if (videoData?.fileId != null) "info" else "no info") }
                override fun onFailure(message: String?) { outcomes.add(message) }
            })
        }
        val organization = AppSessionManager(context).user.organizationId
        uploader.requestUploadInfo("video", "video/mp4", organization)
        // Waiting for the first outcome before logging out keeps the first request from seeing the
        // ended session.
        awaitMain { outcomes.takeIf { it.size == 1 } }
        var loggedOut = false
        ApiRepository.getInstance(context).logout()!!.subscribe({ loggedOut = true }, { throw it })
        awaitMain { loggedOut.takeIf { it } }

        uploader.requestUploadInfo("video", "video/mp4", organization)
        click(screen, R.id.bt_video_step_save)
        // The video screen's own save, made after logout, surfaces the same server message in an
        // alert.
        assertEquals("Invalid access token", awaitMain { ShadowAlertDialog.getLatestAlertDialog()?.message() })
        assertEquals(listOf("info", "Invalid access token"), awaitMain { outcomes.takeIf { it.size == 2 } })
    }

    /**
     * Writes the options into a Parcel and reads them back. setDataPosition(0) rewinds to the
     * start; without it the read would begin past the written data.
     */
    @Test
    fun trimOptionsKeepTheirPathsTimesSegmentsAndCompressionThroughAParcel() {
        val sent = TrimVideoOptions().apply {
            inputPath = "in.mp4"; outputPath = "out"; startMs = 1000; endMs = 5000; autoPlay = true
            segments = longArrayOf(2000, 3000); compressOption = CompressOption(24, 800, 640, 360)
        }
        val parcel = Parcel.obtain().apply { writeParcelable(sent, 0); setDataPosition(0) }
        val got = parcel.readParcelable<TrimVideoOptions>(javaClass.classLoader)!!
        val option = got.compressOption!!
        assertEquals(listOf("in.mp4", "out", 1000L, 5000L, true, 24, 800, 640, 360), listOf(got.inputPath, got.outputPath,
            got.startMs, got.endMs, got.autoPlay, option.frameRate, option.bitRate, option.width, option.height))
        assertArrayEquals(longArrayOf(2000, 3000), got.segments)
    }

    /** Tour 31 as the server sends it to the step list. */
    private fun tour(): TourPostTour {
        var tour: TourPostTour? = null
        ApiRepository.getInstance(context).getTour("31")!!.subscribe({ tour = it.data?.tour }, { throw it })
        return awaitMain { tour }
    }

    /**
     * Opens guide 31 (unpublished, with these tour settings) in the step list as the home activity does, and adds a step
     * with its add button (and the option button, if given): the screen that opens.
     */
    private inline fun <reified F : Fragment> addStep(tourSettings: String, option: Int? = null): F {
        rule.backend.table("tours").map { it.asJsonObject }.first { it.get("tour_id").asString == "31" }.apply {
            addProperty("is_published", "0")
            addProperty("tour_settings", tourSettings)
        }
        AppSessionManager(context).setApplicationId("11")
        val intent = Intent(context, IPSDKHomeDialogActivity::class.java).putExtra("navigation_type", "navigate_to_step_list")
            .putExtra("tour_id", "31").putExtra("tour_title", "Guide")
        activity = Robolectric.buildActivity(IPSDKHomeDialogActivity::class.java, intent).setup().get()
        val list = awaitMain { activity.supportFragmentManager.fragments.filterIsInstance<ICSDKStepListFragment>().firstOrNull() }
        awaitMain { list.view?.findViewById<RecyclerView>(R.id.rv_stepList)?.adapter?.takeIf { it.itemCount > 0 } }
        click(list, R.id.fab_add_step_btn)
        option?.let { click(list, it) }
        return onTop() as F
    }

    /** Pushes the screen into the home container the way the step list does (BaseFragment.pushFragment). */
    private fun <F : Fragment> show(fragment: F): F {
        // Tagged and back-stacked under the class's simple name; idling the main looper then runs
        // the commit, so the fragment's view exists on return.
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, fragment, fragment.javaClass.simpleName)
            .addToBackStack(fragment.javaClass.simpleName).commit()
        shadowOf(Looper.getMainLooper()).idle()
        return fragment
    }

    /**
     * Whatever fragment currently fills the home container, or null if none.
     */
    private fun onTop() = activity.supportFragmentManager.findFragmentById(R.id.container)

    private fun click(screen: Fragment, id: Int) {
        screen.requireView().findViewById<View>(id).performClick()
        // Idling after the click runs posted work and fragment transactions, so callers can
        // inspect the result at once.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers the picker the screen opened with a file. */
    private fun pick(file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Random content, so stored bytes can match only if the exact file was uploaded.
     */
    private fun file(name: String, size: Int) = File(context.cacheDir, name).apply { writeBytes(Random.nextBytes(size)) }

    /**
     * Returns null when no row matches; rows lacking the key are skipped instead of throwing.
     */
    private fun storedStep(key: String, value: String): JsonObject? =
        rule.backend.table("steps").map { it.asJsonObject }.firstOrNull { it.get(key)?.asString == value }

    /**
     * The dialog shown most recently; earlier dialogs are not checked.
     */
    private fun alert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun AlertDialog.message() = shadowOf(this).message.toString()

    /**
     * Depth-first search of the view tree for a Button whose text equals the given label.
     * firstNotNullOf throws if none matches.
     */
    private fun button(group: ViewGroup, text: String): View = (0 until group.childCount).map { group.getChildAt(it) }
        .firstNotNullOf { if (it is Button && it.text == text) it else if (it is ViewGroup) button(it, text) else null }

    /** A one-page PDF (72 x 72 pt) with a correct cross-reference table. */
    private fun onePagePdf(): ByteArray {
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 72 72] >>")
        val out = StringBuilder("%PDF-1.4\n")
        // Each offset is the builder length just before that object is appended. The header
        // "%PDF-1.4\n" is 9 characters, so object 1 starts at offset 9.
        val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = out.length
        // The subsection covers objects 0 through 3. Entry 0 is the standard free-list head with
        // generation 65535.
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Offsets are zero-padded to ten digits, as the cross-reference format requires; offset 9
        // becomes "0000000009 00000 n ".
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        // startxref points at the "xref" keyword, whose offset was saved before the table was
        // written.
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray()
    }
}
