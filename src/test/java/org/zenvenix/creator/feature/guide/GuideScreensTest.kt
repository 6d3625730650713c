/*
 * Drives the guide screens of the creator app in Robolectric against the backend that BackendRule
 * serves, and checks both what the screens show and the rows the backend's tables hold afterwards.
 * Most tests start from openHomeAtCategories, open a root category's guide list through guides,
 * and act on rows either directly or through sheetAction, which goes through the guide's bottom
 * sheet. Tests that need extra data add rows to rule.backend tables before launching, so the first
 * load already sees them. Checks on writes read the tables through tour, or through tourTitled
 * when the row appears only after an asynchronous submit.
 */
package org.zenvenix.creator.feature.guide

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.zenvenix.creator.BackendRule
import org.zenvenix.creator.R
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.alert
import org.zenvenix.creator.feature.categorylist.CategoryListFragment
import org.zenvenix.creator.feature.guide.guideBottomSheet.GuideBottomSheet
import org.zenvenix.creator.feature.guide.view.IPSDKGuideFragment
import org.zenvenix.creator.feature.guide.view.IPSDKSearchGuideFragment
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.idleFor
import org.zenvenix.creator.feature.notification.view.IPSDKNotificationPreviewDialog
import org.zenvenix.creator.feature.openHomeAtCategories
import org.zenvenix.creator.feature.postGuide.view.ICSDKFrequencyBottomSheet
import org.zenvenix.creator.feature.postGuide.view.IPSDKCreateGuideFragment
import org.zenvenix.creator.feature.postGuide.view.IPSDKCreateTooltipGuideFragment
import org.zenvenix.creator.feature.press
import org.zenvenix.creator.feature.row
import org.zenvenix.creator.feature.rowCount
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.feature.top
import org.zenvenix.creator.feature.tutorial.createTurorial.view.IPSDKCreateTutorialStepFragment
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CreatorApplication
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class GuideScreensTest {
    /**
     * Each test gets the rule's backend, whose tables the tests both seed and read; its url is the
     * base address for the direct image upload in the first test.
     */
    @get:Rule val rule = BackendRule()

    /**
     * Reads the table without waiting, so it is used for checks made after an awaitMain. It
     * returns null when no row carries the id, which deleteRemovesTheGuide asserts. Gson's
     * asString also turns a numeric id into text, so the tour added with "tour_id": 34 is still
     * found by tour("34").
     */
    private fun tour(id: String) = rule.backend.table("tours").map { it.asJsonObject }.firstOrNull { it["tour_id"].asString == id }

    /**
     * Waits on the main thread until a row with this exact title exists, because a submitted form
     * writes it asynchronously; the result is therefore never null.
     */
    private fun tourTitled(title: String) = awaitMain {
        rule.backend.table("tours").map { it.asJsonObject }.firstOrNull { it["tour_title"].asString == title }
    }

    /** The guide list of root category [index] (0 "Getting started", 1 "Settings"). */
    private fun guides(home: IPSDKHomeDialogActivity, index: Int): IPSDKGuideFragment {
        // Clicking the category row pushes that category's guide list. The type argument of top is
        // inferred from the return type, so the lookup also checks that the list is now the top
        // screen.
        row(top<CategoryListFragment>(home), R.id.category_list_recycler_view, index).performClick()
        return top(home)
    }

    /**
     * Works for both the category guide list and the search screen, because both show guides in
     * rv_guide_list with a tv_guide_title in each row.
     */
    private fun titleOf(screen: Fragment, index: Int) =
        row(screen, R.id.rv_guide_list, index).findViewById<TextView>(R.id.tv_guide_title).text.toString()

    private fun sheetAction(home: IPSDKHomeDialogActivity, screen: Fragment, index: Int, action: Int) {
        // The sheet opens from the row's more icon. Both waits are needed: the sheet is added to
        // the fragment manager only after the click, and its dialog, which holds the action
        // buttons, exists only once the sheet is shown.
        row(screen, R.id.rv_guide_list, index).findViewById<View>(R.id.iv_guide_more).performClick()
        val sheet = awaitMain { home.supportFragmentManager.findFragmentByTag("GuideBottomSheet") as? GuideBottomSheet }
        awaitMain { sheet.dialog?.findViewById<View>(action) }.performClick()
    }

    /**
     * Only sets the text. Compare done, which also sends IME_ACTION_DONE, the action the keyword
     * fields react to.
     */
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** The user leaves the app and comes back: [form] pauses and resumes. */
    private fun leaveAndReturn(form: Fragment) = listOf(Lifecycle.State.STARTED, Lifecycle.State.RESUMED).forEach {
        // Lowering the maximum lifecycle to STARTED pauses the form, and raising it to RESUMED
        // resumes it, in that order. commitNow applies each step at once, so the test continues on
        // the resumed form. The form's view is kept, so the tests go on using the view they
        // fetched before the pause.
        form.parentFragmentManager.beginTransaction().setMaxLifecycle(form, it).commitNow()
    }

    /**
     * Each call enters one keyword. Two calls with "pin" and then "security" end up as the
     * keywords "pin,security" on the created tour.
     */
    private fun View.done(id: Int, text: String) = findViewById<EditText>(id).run { setText(text); onEditorAction(EditorInfo.IME_ACTION_DONE) }

    /**
     * Starts from the login screen by clearing any saved screen first. It signs in through the
     * form, then opens the first guide of the first category before giving its step a picture.
     */
    @Test
    fun rightAfterSigningInOnTheLoginScreenShowMeShowsTheGuidesPictures() {
        CreatorApplication.clearSavedState()
        val home = Robolectric.buildActivity(IPSDKHomeDialogActivity::class.java).setup().get()
        home.findViewById<EditText>(R.id.edt_LoginScreen_emailField).setText("creator@zenvenix.test")
        home.findViewById<EditText>(R.id.edt_LoginScreen_passwordField).setText("creator-pass1")
        home.findViewById<View>(R.id.btLogin).performClick()
        row(guides(home, 0), R.id.rv_guide_list, 0).performClick()
        // step 41 gets a picture, uploaded with the creator's token
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // The upload goes straight to the backend's /images endpoint with the token the sign-in
        // stored, read through AppSessionManager. The !! ends the test with an exception if
        // sign-in left no token.
        val upload = Request.Builder().url(rule.backend.url + "/images").header("AccessToken", AppSessionManager(home).user.accesstoken!!)
        val answer = JsonParser.parseString(OkHttpClient().newCall(upload.post(png.toRequestBody()).build()).execute().body!!.string())
        // The image_id from the response's data object becomes step_screen of the first row in the
        // steps table. The row is edited in place, so later reads of the table see it.
        rule.backend.table("steps")[0].asJsonObject.add("step_screen", answer.asJsonObject["data"].asJsonObject["image_id"])
        // Show Me is clicked only once it exists and is shown. The test passes when the slideshow
        // image view gets a drawable, so the awaitMain on the next line is itself the check.
        awaitMain { home.findViewById<View>(R.id.btn_stepList_showMe)?.takeIf { it.isShown } }.performClick()
        awaitMain { home.findViewById<ImageView>(R.id.iv_image_slideshow)?.drawable }
    }

    /**
     * The first category lists "Add a video step" second, and its first guide opens the step list
     * with tour_id "31" in its arguments.
     */
    @Test
    fun aCategorysGuidesOpenTheirSteps() {
        val home = openHomeAtCategories(rule)
        val list = guides(home, 0)
        assertEquals("Add a video step", titleOf(list, 1))
        row(list, R.id.rv_guide_list, 0).performClick()
        assertEquals("31", top<ICSDKStepListFragment>(home).requireArguments().getString("tour_id"))
    }

    @Test
    fun searchFindsGuidesAndOpensTheirSteps() {
        val home = openHomeAtCategories(rule)
        home.findViewById<View>(R.id.et_categoryListPage_searchContainer).performClick()
        val search = top<IPSDKSearchGuideFragment>(home)
        // A new text typed while the earlier search still loads (the stand-in held) gets its own results.
        synchronized(rule.backend) {
            search.requireView().findViewById<EditText>(androidx.appcompat.R.id.search_src_text).setText("video")
            idleFor(600)
            search.requireView().findViewById<EditText>(androidx.appcompat.R.id.search_src_text).setText("pass")
            idleFor(600)
        }
        assertEquals("Change your password", titleOf(search, 0))
        assertEquals(1, rowCount(search, R.id.rv_guide_list))
        row(search, R.id.rv_guide_list, 0).performClick()
        assertEquals("33", top<ICSDKStepListFragment>(home).requireArguments().getString("tour_id"))
    }

    @Test
    fun searchLoadsTheNextPageAtTheEnd() {
        (1..12).forEach {
            // Twelve extra tours in category 22, with ids 101 to 112 and titles "Report 1" to
            // "Report 12" (for it = 12: tour_id 112, "Report 12"). All of them match "report". Row
            // 11 holding "Report 12" shows that all twelve rows were listed, which the test name
            // ties to loading the next page at the end of the list.
            rule.backend.table("tours").add(JsonParser.parseString(
                """{"tour_id": ${100 + it}, "category_id": "22", "application_id": "11", "organization_id": "7", "tour_title": "Report $it"}"""))
        }
        val home = openHomeAtCategories(rule)
        home.findViewById<View>(R.id.et_categoryListPage_searchContainer).performClick()
        val search = top<IPSDKSearchGuideFragment>(home)
        search.requireView().findViewById<EditText>(androidx.appcompat.R.id.search_src_text).setText("report")
        idleFor(600)
        assertEquals("Report 12", titleOf(search, 11))
    }

    @Test
    fun aLockedGuideIsUnlockedBeforePublishing() {
        // Step 44 gives tour 32 a step before the screen loads. The second guide of the first
        // category is tour 32; publishing it is awaited until is_published reads "1", and
        // is_locked must then read "0".
        rule.backend.table("steps").add(JsonObject().apply { addProperty("step_id", "44"); addProperty("tour_id", "32"); addProperty("step_order", "1") })
        val home = openHomeAtCategories(rule)
        sheetAction(home, guides(home, 0), 1, R.id.button_publish)
        awaitMain { tour("32")!!["is_published"].asString.takeIf { it == "1" } }
        assertEquals("0", tour("32")!!["is_locked"].asString)
    }

    @Test
    fun unpublishingAGuideAsksFirst() {
        val home = openHomeAtCategories(rule)
        // The first guide, tour 31, takes the unpublish path, so the publish button asks first.
        // Confirming the alert unpublishes it, which shows as is_published "0".
        sheetAction(home, guides(home, 0), 0, R.id.button_publish)
        alert(home.getString(R.string.un_publish_guide_message)).press()
        awaitMain { tour("31")!!["is_published"].asString.takeIf { it == "0" } }
    }

    @Test
    fun deleteRemovesTheGuide() {
        val home = openHomeAtCategories(rule)
        // Category 1 holds a single guide, tour 33. After deleting it, the list is awaited until
        // it has no rows, and the tour's row must be gone from the table.
        val list = guides(home, 1)
        sheetAction(home, list, 0, R.id.button_delete)
        awaitMain { (rowCount(list, R.id.rv_guide_list) == 0).takeIf { it } }
        assertEquals(null, tour("33"))
    }

    @Test
    fun createAWalkthroughNeedsATitleAndKeepsKeywordsAndNotification() {
        val home = openHomeAtCategories(rule)
        guides(home, 1).requireView().findViewById<View>(R.id.fab_add_guide).performClick()
        // Item 0 of the guide-type dialog opens the walkthrough form. Submitting with no title
        // shows the required-title alert, after which the same form is filled in and submitted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val form = top<IPSDKCreateGuideFragment>(home).requireView()
        form.findViewById<View>(R.id.btn_createGuideScreen_submit).performClick()
        alert(home.getString(R.string.ipsdk_require_guide_title)).press()

        form.type(R.id.edt_createGuideScreen_folderName, "Reset your PIN")
        form.findViewById<View>(R.id.rb_createGuideScreen_female).performClick()
        val sound = form.findViewById<View>(R.id.iv_createGuideScreen_guideSound).apply { performClick() }
        // Waits until the sound preview button is enabled again before the next field is filled.
        awaitMain { sound.isEnabled.takeIf { it } }
        form.done(R.id.edt_createGuideScreen_addKeywords, "pin")
        form.done(R.id.edt_createGuideScreen_addKeywords, "security")
        // Fields and keywords entered before the pause must still be sent, as the asserts after
        // submit check.
        leaveAndReturn(top<IPSDKCreateGuideFragment>(home))
        form.findViewById<SwitchCompat>(R.id.rb_pushNotification).isChecked = true
        form.findViewById<View>(R.id.cb_add_notification).performClick()
        form.findViewById<View>(R.id.cb_notificaion_frequency).performClick()
        form.findViewById<View>(R.id.ll_frequency).performClick()
        val sheet = awaitMain { home.supportFragmentManager.fragments.filterIsInstance<ICSDKFrequencyBottomSheet>().firstOrNull() }
        // Row 2 of the frequency sheet shows as "3" on the form and is stored as frequencyNumber
        // "3" in the tour settings.
        row(sheet, R.id.rv_filterBottomSheet, 2).performClick()
        assertEquals("3", form.findViewById<TextView>(R.id.tvFrequency).text.toString())
        form.findViewById<View>(R.id.bt_notification_preview).performClick()
        // The preview dialog is found among the activity's fragments once it has a view, and it
        // must show the title typed on the form.
        val preview = awaitMain { home.supportFragmentManager.fragments.filterIsInstance<IPSDKNotificationPreviewDialog>().firstOrNull()?.view }
        assertEquals("Reset your PIN", preview.findViewById<TextView>(R.id.tv_notification_preview_guide_title).text.toString())
        preview.findViewById<View>(R.id.tv_notification_preview_exit).performClick()

        form.findViewById<View>(R.id.btn_createGuideScreen_submit).performClick()
        // The new guide lands in category 22, the category at index 1. tour_settings is a JSON
        // string inside the row, so it is parsed a second time; the female voice choice is stored
        // as "Zira".
        val created = tourTitled("Reset your PIN")
        assertEquals("22", created["category_id"].asString)
        assertEquals("pin,security", created["keywords"].asString)
        assertEquals("mobile,walkthrough_tour,overlay_guide", created["tour_type"].asString)
        val settings = JsonParser.parseString(created["tour_settings"].asString).asJsonObject
        assertEquals("3", settings["mobileNotificationSettings"].asJsonObject["frequencyNumber"].asString)
        assertEquals("Zira", settings["language_settings"].asJsonObject["voice"].asString)
        // Submitting opens the step list for the new tour's id. Back then returns to the form, and
        // the typed lookup on the last line is the check.
        assertEquals(created["tour_id"].asString, top<ICSDKStepListFragment>(home).requireArguments().getString("tour_id"))
        home.onBackPressed()
        top<IPSDKCreateGuideFragment>(home)
    }

    @Test
    fun addStepOnANewTutorialOpensTheTutorialScreen() {
        val home = openHomeAtCategories(rule)
        guides(home, 1).requireView().findViewById<View>(R.id.fab_add_guide).performClick()
        // Item 1 of the guide-type dialog, with the tutorial option chosen on the form, leads
        // through the step list's + button to the tutorial step screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val form = top<IPSDKCreateGuideFragment>(home).requireView()
        form.type(R.id.edt_createGuideScreen_folderName, "Welcome tour")
        form.findViewById<View>(R.id.rb_createGuideScreen_CreateTutorial).performClick()
        form.findViewById<View>(R.id.btn_createGuideScreen_submit).performClick()
        val list = top<ICSDKStepListFragment>(home).requireView()
        // + does nothing until the new guide has loaded, which its empty list shows
        awaitMain { list.findViewById<View>(R.id.cl_emptyContainer_rootView).takeIf { it.isShown } }
        list.findViewById<View>(R.id.fab_add_step_btn).performClick()
        top<IPSDKCreateTutorialStepFragment>(home)
    }

    @Test
    fun createASmartTipGuide() {
        val home = openHomeAtCategories(rule)
        guides(home, 1).requireView().findViewById<View>(R.id.fab_add_guide).performClick()
        // Item 2 opens the smart tip form. Its description field takes keywords through IME done,
        // so "export" is the only keyword, and the pause in between must not lose the name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        val form = top<IPSDKCreateTooltipGuideFragment>(home).requireView()
        form.type(R.id.edt_createTooltipScreen_TooltipName, "Find the export button")
        form.done(R.id.edt_createTooltipScreen_desc, "export")
        leaveAndReturn(top<IPSDKCreateTooltipGuideFragment>(home))
        form.findViewById<View>(R.id.btn_createTooltipScreen_create).performClick()
        val created = tourTitled("Find the export button")
        assertEquals("mobile,smartTip", created["tour_type"].asString)
        assertEquals("export", created["keywords"].asString)
        top<ICSDKStepListFragment>(home)
    }

    @Test
    fun editSendsTheChangesInTheFormOfTheGuidesType() {
        // Tour 34 is a smart tip in category 22, so category 1 then lists tour 33 first and tour
        // 34 second.
        rule.backend.table("tours").add(JsonParser.parseString(
            """{"tour_id": 34, "category_id": "22", "application_id": "11", "organization_id": "7", "tour_title": "Tip", "tour_type": "mobile,smartTip",
               "is_published": "0", "is_locked": "0", "user_id": "101", "keywords": "tip"}"""))
        val home = openHomeAtCategories(rule)
        val list = guides(home, 1)
        // Editing tour 33 opens the walkthrough form. The rename is awaited in the list before the
        // table is read.
        sheetAction(home, list, 0, R.id.button_edit)
        val form = top<IPSDKCreateGuideFragment>(home).requireView()
        form.type(R.id.edt_createGuideScreen_folderName, "Change the password")
        form.findViewById<View>(R.id.btn_createGuideScreen_submit).performClick()
        awaitMain { (titleOf(top<IPSDKGuideFragment>(home), 0) == "Change the password").takeIf { it } }
        assertEquals("Change the password", tour("33")!!["tour_title"].asString)

        // Editing the smart tip opens the tooltip form instead, filled with its current name.
        // Saving a new name keeps tour_type "mobile,smartTip", so each form sends the changes for
        // its own guide type.
        sheetAction(home, top<IPSDKGuideFragment>(home), 1, R.id.button_edit)
        val tipForm = top<IPSDKCreateTooltipGuideFragment>(home).requireView()
        assertEquals("Tip", tipForm.findViewById<EditText>(R.id.edt_createTooltipScreen_TooltipName).text.toString())
        tipForm.type(R.id.edt_createTooltipScreen_TooltipName, "Smart tip")
        tipForm.findViewById<View>(R.id.btn_createTooltipScreen_create).performClick()
        awaitMain { (titleOf(top<IPSDKGuideFragment>(home), 1) == "Smart tip").takeIf { it } }
        assertEquals("mobile,smartTip", tour("34")!!["tour_type"].asString)
    }
}
