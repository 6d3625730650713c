/*
 * Covers the image-step flow: guide 31's step list is opened by intent, images are picked by
 * answering the screen's ACTION_GET_CONTENT request, and they are worked on in the gallery and the
 * image editor. The gallery shows each image twice, as a thumbnail in a horizontal strip and as a
 * ViewPager page. The editor takes options from a list, strokes from synthetic touch events and
 * titles from a dialog. Saving posts steps that newSteps reads back from the backend. Every test
 * must call openStepList first, because it sets activity, which all the lookups use.
 */
package org.zenvenix.creator.feature.imageStep

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
import org.zenvenix.creator.R
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.imageStep.view.fragment.ImageEditorFragment
import org.zenvenix.creator.feature.imageStep.view.fragment.ImageStepGalleryFragment
import org.zenvenix.creator.feature.imageStep.view.fragment.TitleFragmentDialog
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.util.AppSessionManager

/** Picking images from the step list, the image-step gallery and the image editor, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ImageStepsTest {
    @get:Rule val rule = BackendRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by openStepList; reading it earlier throws.
     */
    private lateinit var activity: IPSDKHomeDialogActivity

    private fun top(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    /** Guide 31 (three steps) opened in its step list, as the home activity does from a notification. */
    private fun openStepList() {
        rule.signIn()
        AppSessionManager(app).setApplicationId("11")   // the application chosen before
        val intent = Intent(app, IPSDKHomeDialogActivity::class.java).putExtra("navigation_type", "navigate_to_step_list")
            .putExtra("tour_id", "31").putExtra("tour_title", "Create your first guide")
        activity = Robolectric.buildActivity(IPSDKHomeDialogActivity::class.java, intent).setup().get()
        // Waits until the list shows the guide's three steps, so steps added later come after
        // them, at list position 3 onward and step_order 4 onward.
        awaitMain { (top() as? ICSDKStepListFragment)?.view?.findViewById<RecyclerView>(R.id.rv_stepList)?.adapter?.takeIf { it.itemCount == 3 } }
        // Granted before any pick, so every picker below meets an already-granted read permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private fun image(name: String, width: Int = 40): File = File(app.cacheDir, name).also {
        // Each image is width by 30 pixels, 40 wide unless given. Different widths let a test tell
        // images apart by the drawable's intrinsic width, as the 50-wide image does later.
        ImageIO.write(BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB), "png", it)
    }

    /**
     * Writes zero bytes of content: with 0 the file is empty, and 6 * 1024 * 1024 gives 6291456
     * bytes.
     */
    private fun file(name: String, bytes: Int) = File(app.cacheDir, name).also { it.writeBytes(ByteArray(bytes)) }

    /** Answers the picker the screen opened with these files. */
    private fun pick(vararg files: File) {
        // Takes the screen's latest activity-for-result request, so each call answers exactly one
        // picker launch. It throws if the screen started none.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        // The first file forms the ClipData with an empty label, and each further file becomes
        // another item, the shape a multi-select picker returns.
        val clip = ClipData.newRawUri("", Uri.fromFile(files[0]))
        files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().also { it.clipData = clip })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pickFromStepList(vararg files: File) {
        (top() as ICSDKStepListFragment).requireView().findViewById<View>(R.id.fab_image_step_view).performClick()
        pick(*files)
    }

    private fun gallery() = top() as ImageStepGalleryFragment
    private fun galleryView(id: Int): View = gallery().requireView().findViewById(id)
    private fun thumbnails() = (galleryView(R.id.horizontal_recycler_view) as RecyclerView).adapter!!.itemCount
    private fun pages() = (galleryView(R.id.vp_steps) as ViewPager).adapter!!.count

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun message() = shadowOf(dialog()).message.toString()
    private fun answer(button: Int) {
        dialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The row at [position] once the list has it, scrolled into view. */
    private fun row(list: RecyclerView?, position: Int): RecyclerView.ViewHolder? {
        // Returns null while the list has no adapter or fewer than position + 1 items, so
        // awaitMain callers keep waiting. Scrolling first lets the holder be laid out; until that
        // happens, findViewHolderForAdapterPosition also gives null.
        if (list?.adapter == null || list.adapter!!.itemCount <= position) return null
        list.scrollToPosition(position)
        return list.findViewHolderForAdapterPosition(position)
    }

    private fun option(editor: ImageEditorFragment, position: Int) =
        awaitMain { row(editor.requireView().findViewById(R.id.rv_imageEditor_options), position) }.itemView.performClick()

    private fun openEditor(): ImageEditorFragment {
        galleryView(R.id.iv_edit).performClick()
        // Waits until the editor is on top and its view exists before the caller touches its
        // options.
        return awaitMain { (top() as? ImageEditorFragment)?.takeIf { it.view != null } }
    }

    /** Edits the gallery's current image: a title through the title dialog, then Save. */
    private fun editCurrent(title: String, before: (ImageEditorFragment) -> Unit = {}) {
        val editor = openEditor()
        // before runs on the opened editor, ahead of the title, so callers can pick a colour or
        // draw first.
        before(editor)
        option(editor, 3)   // the title
        val titleDialog = awaitMain { editor.childFragmentManager.findFragmentByTag("TitleFragmentDialog") as? TitleFragmentDialog }
        // The dialog is found by tag, then its dialog window is awaited before its views can be
        // used.
        val window = awaitMain { titleDialog.dialog }
        window.findViewById<AppCompatEditText>(R.id.et_title).setText(title)
        window.findViewById<View>(R.id.iv_title_save).performClick()
        // Saving in the editor returns to the gallery, which is awaited so the next step acts on
        // the gallery.
        editor.requireView().findViewById<View>(R.id.tv_toolbar_save).performClick()
        awaitMain { top() as? ImageStepGalleryFragment }
    }

    /** Until no thumbnail shows its upload spinner. */
    private fun awaitUploads() = awaitMain {
        val strip = galleryView(R.id.horizontal_recycler_view) as RecyclerView
        (0 until thumbnails()).all {
            // Thumbnails whose rows are not bound give null and count as still uploading. A failed
            // upload counts as done once its spinner is GONE, which aFailedUploadIsRetriedOnSave
            // relies on.
            strip.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<View>(R.id.pb_thumbnail_upload)?.visibility == View.GONE
        }.takeIf { it }
    }

    private fun toolbarBack(toolbar: Toolbar) =
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()

    private fun draw(editor: ImageEditorFragment, from: Float, to: Float) {
        // Child 1 of the editor frame is the drawing surface. The touch goes down at (from, from),
        // then moves to and lifts at (to, to), so draw(editor, 2f, 25f) is a diagonal stroke from
        // (2, 2) to (25, 25).
        val canvas = editor.requireView().findViewById<FrameLayout>(R.id.fl_imageEditor_main).getChildAt(1)
        val now = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to).forEach {
            canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, it.first, it.second, it.second, 0))
        }
    }

    private fun newSteps() = rule.backend.table("steps").map { it.asJsonObject }
        .filter { it.get("tour_id").asString == "31" && it.get("step_id").asString.toInt() >= 1000 }

    @Test
    fun pickedImagesAreCheckedBySizeBeforeTheGalleryOpens() {
        openStepList()
        // An empty file among the picks shows the corrupt-file message.
        pickFromStepList(file("empty.png", 0), image("ok.png"))
        assertEquals(app.getString(R.string.corrupt_file_validation_message), message())
        answer(DialogInterface.BUTTON_POSITIVE)
        // A single oversize file is refused, and the screen stays on the step list.
        pickFromStepList(file("big.png", 6 * 1024 * 1024))
        assertEquals(app.getString(R.string.image_size_validation_message), message())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(top() is ICSDKStepListFragment)
        // Mixing an oversize file with a small one warns first, then opens the gallery with only
        // the small image.
        pickFromStepList(file("big2.png", 6 * 1024 * 1024), image("small.png"))
        assertEquals(app.getString(R.string.multiple_image_size_validation_message), message())
        answer(DialogInterface.BUTTON_POSITIVE)
        awaitMain { top() as? ImageStepGalleryFragment }
        assertEquals(1, thumbnails())
    }

    @Test
    fun galleryDeletesCopiesAddsAndPostsOneStepPerEditedImageInOrder() {
        openStepList()
        pickFromStepList(image("a.png"), image("b.png"))
        awaitMain { top() as? ImageStepGalleryFragment }
        // Delete acts on the current image once it is confirmed.
        galleryView(R.id.iv_delete).performClick()
        assertEquals(app.getString(R.string.delete_step_message), message())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, thumbnails())
        // Copy duplicates the current image; add opens the picker again, and c.png answers it,
        // giving 3 thumbnails and 3 pages.
        galleryView(R.id.iv_copy).performClick()
        galleryView(R.id.iv_add_images).performClick()
        pick(image("c.png"))
        assertEquals(3, thumbnails())
        assertEquals(3, pages())
        // Edits whichever page is current after the add, then page 0 is edited as "First".
        editCurrent("Third")
        (galleryView(R.id.vp_steps) as ViewPager).currentItem = 0
        editCurrent("First")
        awaitUploads()
        galleryView(R.id.tv_toolbar_save).performClick()
        // The copy was never edited: the gallery asks before leaving it out.
        assertEquals(app.getString(R.string.step_validate), message())
        answer(DialogInterface.BUTTON_POSITIVE)
        awaitMain { top() as? ICSDKStepListFragment }
        val posted = newSteps().sortedBy { it.get("step_order").asInt }
        // In step order the titles are First then Third, although Third was edited first. The
        // orders 4 and 5 follow the guide's three steps.
        assertEquals(listOf("First", "Third"), posted.map { it.get("step_title").asString })
        assertEquals(listOf(4, 5), posted.map { it.get("step_order").asInt })
        // Every posted step is an image step that has both an image id and a screen id set.
        assertTrue(posted.all { it.get("step_type").asString == "image" && it.get("step_image").asInt != 0 && it.get("step_screen").asInt != 0 })
    }

    @Test
    fun aTappedThumbnailShowsItsImageAndIsTheOneDeleted() {
        openStepList()
        pickFromStepList(image("a.png"), image("b.png", 50), image("c.png", 60))
        awaitMain { top() as? ImageStepGalleryFragment }
        // Tapping the third thumbnail moves the pager to page 2, which delete then removes.
        awaitMain { row(galleryView(R.id.horizontal_recycler_view) as RecyclerView, 2) }.itemView.performClick()
        assertEquals(2, (galleryView(R.id.vp_steps) as ViewPager).currentItem)
        galleryView(R.id.iv_delete).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(2, thumbnails())
        // the second image is the last one left, and shows
        assertEquals(50, openEditor().requireView().findViewById<ImageView>(R.id.iv_imageEditor_image).drawable.intrinsicWidth)
    }

    @Test
    fun editorDrawsShapesInTheChosenColourAndAddsATitle() {
        openStepList()
        pickFromStepList(image("a.png"))
        awaitMain { top() as? ImageStepGalleryFragment }
        editCurrent("Tap the menu") { editor ->
            option(editor, 6)   // the colour list
            // Colour row 4 is picked before the stroke, so the stroke takes that colour.
            awaitMain { row(editor.view?.findViewById(R.id.rv_colors), 4) }.itemView.performClick()
            draw(editor, 2f, 25f)
        }
        awaitUploads()
        galleryView(R.id.tv_toolbar_save).performClick()
        awaitMain { top() as? ICSDKStepListFragment }
        val step = newSteps().single()
        assertEquals("Tap the menu", step.get("step_title").asString)
        val settings = JsonParser.parseString(step.get("step_settings").asString).asJsonObject
        val shape = settings.getAsJsonArray("shapeHolders").single().asJsonObject
        // The single stroke is stored as one shape holding the chosen colour as an int, and
        // shapeMode 2.
        assertEquals(0xFF0000FF.toInt(), shape.get("color").asInt)
        assertEquals(2, shape.get("shapeMode").asInt)
        // The plain image and the drawn screen are uploaded separately, so their ids differ.
        assertNotEquals(step.get("step_image").asInt, step.get("step_screen").asInt)
    }

    @Test
    fun anImageStepIsEditedAgainFromTheStepList() {
        openStepList()
        pickFromStepList(image("a.png"))
        awaitMain { top() as? ImageStepGalleryFragment }
        editCurrent("Tap the menu") { draw(it, 2f, 20f) }
        awaitUploads()
        galleryView(R.id.tv_toolbar_save).performClick()
        val stepList = awaitMain { top() as? ICSDKStepListFragment }
        // Position 3 is the new step, after the guide's three steps.
        val row = awaitMain { row(stepList.view?.findViewById(R.id.rv_stepList), 3) }
        // deepCopy keeps the values from before the edit, even if the table's object is later
        // changed in place.
        val before = newSteps().single().deepCopy()
        row.itemView.findViewById<View>(R.id.iv_stepListAdapter_editIcon).performClick()
        val editor = awaitMain { (top() as? ImageEditorFragment)?.takeIf { it.view != null } }
        // The image must have loaded before the stroke is drawn over it.
        awaitMain { editor.requireView().findViewById<ImageView>(R.id.iv_imageEditor_image).drawable }
        draw(editor, 10f, 30f)
        editor.requireView().findViewById<View>(R.id.tv_toolbar_save).performClick()
        awaitMain { top() as? ICSDKStepListFragment }
        val after = newSteps().single()
        // The image id stays the same while the screen is uploaded again. The settings hold two
        // shapes: the earlier stroke plus the new one.
        assertEquals(before.get("step_image"), after.get("step_image"))
        assertNotEquals(before.get("step_screen"), after.get("step_screen"))
        val settings = JsonParser.parseString(after.get("step_settings").asString).asJsonObject
        assertEquals(2, settings.getAsJsonArray("shapeHolders").size())
    }

    @Test
    fun leavingTheGalleryOrTheEditorAsksFirst() {
        openStepList()
        pickFromStepList(image("a.png"))
        awaitMain { top() as? ImageStepGalleryFragment }
        openEditor()
        activity.onBackPressed()
        // Back from the editor asks before discarding the edit, and yes returns to the gallery.
        assertEquals(app.getString(R.string.discard_edited_image), message())
        answer(DialogInterface.BUTTON_POSITIVE)
        awaitMain { top() as? ImageStepGalleryFragment }
        // With nothing edited, the gallery's save is hidden.
        assertEquals(View.GONE, galleryView(R.id.tv_toolbar_save).visibility)
        toolbarBack(galleryView(R.id.toolbar) as Toolbar)
        assertEquals(app.getString(R.string.discard_edited_image), message())
        // No keeps the gallery open; the second back with yes leaves without posting anything.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(top() is ImageStepGalleryFragment)
        toolbarBack(galleryView(R.id.toolbar) as Toolbar)
        answer(DialogInterface.BUTTON_POSITIVE)
        awaitMain { top() as? ICSDKStepListFragment }
        assertTrue(newSteps().isEmpty())
    }

    @Test
    fun aFailedUploadIsRetriedOnSave() {
        openStepList()
        pickFromStepList(image("a.png"))
        awaitMain { top() as? ImageStepGalleryFragment }
        // The backend is down while the title is saved, so the image upload cannot succeed.
        // awaitUploads still returns once the spinner stops.
        rule.backend.gatewayDown = true
        editCurrent("Retry")
        awaitUploads()
        rule.backend.gatewayDown = false
        galleryView(R.id.tv_toolbar_save).performClick()
        // Save with an image that was never uploaded shows the uploading message, and yes starts
        // the upload again with the backend back up.
        assertEquals(app.getString(R.string.image_uploading_message), message())
        answer(DialogInterface.BUTTON_POSITIVE)
        awaitUploads()
        galleryView(R.id.tv_toolbar_save).performClick()
        awaitMain { top() as? ICSDKStepListFragment }
        // The retried upload gives the posted step a non-zero image id.
        assertTrue(newSteps().single().get("step_image").asInt != 0)
    }
}
