/*
 * Robolectric tests of the category list screens. Each test seeds rows into the backend's
 * categories table and opens the home activity at the root list. It then drives the list, its
 * option sheet, the create form and the alerts, and checks both the list rows and the stored rows.
 * The tests count on the root list starting with two categories, 21 (published) and 22, at rows 0
 * and 1, so added root categories start at row 2.
 */
package org.zenvenix.creator.feature.categorylist

import android.content.DialogInterface
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.zenvenix.creator.BackendRule
import org.zenvenix.creator.R
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.alert
import org.zenvenix.creator.feature.categorylist.categoryBottomSheet.CategoryOptionBottomSheet
import org.zenvenix.creator.feature.guide.view.IPSDKGuideFragment
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.idleFor
import org.zenvenix.creator.feature.openHome
import org.zenvenix.creator.feature.openHomeAtCategories
import org.zenvenix.creator.feature.postCategory.view.IPSDKCreateCategoryFragment
import org.zenvenix.creator.feature.press
import org.zenvenix.creator.feature.profile.ProfileFragment
import org.zenvenix.creator.feature.row
import org.zenvenix.creator.feature.rowCount
import org.zenvenix.creator.feature.top
import org.zenvenix.creator.util.CreatorApplication

@RunWith(RobolectricTestRunner::class)
class CategoryScreensTest {
    @get:Rule val rule = BackendRule()

    /**
     * A parent of "0" puts the category in the root list, and it is stored as unpublished.
     */
    private fun category(id: String, parent: String, title: String) = JsonObject().apply {
        addProperty("category_id", id); addProperty("application_id", "11"); addProperty("parent_id", parent)
        addProperty("category_title", title); addProperty("is_published", "0")
    }

    /**
     * Returns null once no stored row has that id, which is how deletion is checked.
     */
    private fun stored(id: String) = rule.backend.table("categories").map { it.asJsonObject }.firstOrNull { it["category_id"].asString == id }

    private fun titleOf(list: CategoryListFragment, index: Int) =
        row(list, R.id.category_list_recycler_view, index).findViewById<TextView>(R.id.category_title).text.toString()

    /**
     * The sheet and its dialog both appear asynchronously, so each is waited for before the action
     * is clicked.
     */
    private fun sheetAction(home: IPSDKHomeDialogActivity, list: CategoryListFragment, index: Int, action: Int) {
        row(list, R.id.category_list_recycler_view, index).findViewById<android.view.View>(R.id.more_image).performClick()
        val sheet = awaitMain { home.supportFragmentManager.findFragmentByTag("CategoryOptionBottomSheet") as? CategoryOptionBottomSheet }
        awaitMain { sheet.dialog?.findViewById<android.view.View>(action) }.performClick()
    }

    @Test
    fun aCategoryWithChildrenOpensThem() {
        rule.backend.table("categories").add(category("24", "0", "Billing"))
        rule.backend.table("categories").add(category("25", "24", "Invoices"))
        val home = openHomeAtCategories(rule)
        val root = top<CategoryListFragment>(home)
        assertEquals("Billing", titleOf(root, 2))
        row(root, R.id.category_list_recycler_view, 2).performClick()
        // The root list stays in the fragment manager, so the wait is for a different list
        // instance on top.
        val sub = awaitMain { top<CategoryListFragment>(home).takeIf { it !== root } }
        assertEquals("Invoices", titleOf(sub, 0))
        // Back shows the one root list again, and Back there asks before closing.
        home.onBackPressed()
        idleFor(0)
        // Only the root list is left in the container, not a second copy of it.
        assertEquals(listOf(root), home.supportFragmentManager.fragments.filter { it.id == R.id.container })
        home.onBackPressed()
        alert(home.getString(R.string.close_app_message))
    }

    @Test
    fun theGridLoadsTheNextPageAtItsEnd() {
        (1..45).forEach { rule.backend.table("categories").add(category("${100 + it}", "0", "Area $it")) }
        val root = top<CategoryListFragment>(openHomeAtCategories(rule))
        // With the two seeded rows, Area n is row n + 1, so Area 45 is row 46, the last of 47;
        // reaching it needs the next page to load.
        assertEquals("Area 45", titleOf(root, 46))
    }

    @Test
    fun logoutOpensTheProfile() {
        val home = openHomeAtCategories(rule)
        shadowOf(home).clickMenuItem(R.id.ipsdk_action_logout)
        top<ProfileFragment>(home)
    }

    @Test
    fun aSavedGuideListIsOpenedAgain() {
        // Set before openHome, which, unlike openHomeAtCategories, does not clear it.
        CreatorApplication.savedFragmentName = IPSDKGuideFragment::class.java.name
        CreatorApplication.savedBundle = Bundle().apply { putString("category_id", "22"); putString("category_title", "Settings") }
        val home = openHome(rule)
        assertEquals("22", top<IPSDKGuideFragment>(home).requireArguments().getString("category_id"))
    }

    @Test
    fun createNeedsATitleThenEditRenames() {
        val home = openHomeAtCategories(rule)
        // Waits for the two seeded rows so the list has loaded before the form opens over it.
        awaitMain { top<CategoryListFragment>(home).takeIf { rowCount(it, R.id.category_list_recycler_view) == 2 } }
        home.findViewById<android.view.View>(R.id.add_category_layout).performClick()
        val form = top<IPSDKCreateCategoryFragment>(home)
        form.requireView().findViewById<Button>(R.id.btn_createCategory_submit).performClick()
        // Submitting with an empty title only shows this alert; pressing it leaves the form open
        // for the next try.
        alert(home.getString(R.string.ipsdk_require_category_title)).press()
        form.requireView().findViewById<EditText>(R.id.edt_createCategory_title).setText("Billing")
        form.requireView().findViewById<Button>(R.id.btn_createCategory_submit).performClick()
        // A third row means the create request finished and the list reloaded.
        val root = awaitMain { top<CategoryListFragment>(home).takeIf { rowCount(it, R.id.category_list_recycler_view) == 3 } }
        // single fails unless exactly one stored category has this title, so the refused submit
        // must not have stored a row.
        val created = rule.backend.table("categories").map { it.asJsonObject }.single { it["category_title"].asString == "Billing" }
        assertEquals("0", created["parent_id"].asString)

        sheetAction(home, root, 2, R.id.button_edit)
        val edit = top<IPSDKCreateCategoryFragment>(home)
        assertEquals("Billing", edit.requireView().findViewById<EditText>(R.id.edt_createCategory_title).text.toString())
        edit.requireView().findViewById<EditText>(R.id.edt_createCategory_title).setText("Billing and plans")
        edit.requireView().findViewById<Button>(R.id.btn_createCategory_submit).performClick()
        awaitMain { (titleOf(top<CategoryListFragment>(home), 2) == "Billing and plans").takeIf { it } }
        // created was read from the table before the edit, and the test expects the rename in that
        // same object.
        assertEquals("Billing and plans", created["category_title"].asString)
    }

    @Test
    fun deleteIsRefusedWhileTheCategoryHasChildren() {
        // Privacy gives the seeded category 22 a child; Old is a childless root category at row 2.
        rule.backend.table("categories").add(category("26", "22", "Privacy"))
        rule.backend.table("categories").add(category("27", "0", "Old"))
        val home = openHomeAtCategories(rule)
        val root = top<CategoryListFragment>(home)
        sheetAction(home, root, 1, R.id.button_delete)
        // The refusal alert is closed with its negative button, and category 22 stays stored.
        alert(home.getString(R.string.ipsdk_delete_subcategory_first)).press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(stored("22") != null)
        sheetAction(home, root, 2, R.id.button_delete)
        // The list is back to the two seeded rows once Old is deleted.
        awaitMain { (rowCount(root, R.id.category_list_recycler_view) == 2).takeIf { it } }
        assertEquals(null, stored("27"))
    }

    @Test
    fun unpublishAsksFirst() {
        val home = openHomeAtCategories(rule)
        val root = top<CategoryListFragment>(home)
        val button = row(root, R.id.category_list_recycler_view, 0).findViewById<Button>(R.id.publish_unpublish_btn)
        button.performClick()
        // Cancelling leaves category 21 published.
        alert(home.getString(R.string.un_publish_category_message)).press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("1", stored("21")!!["is_published"].asString)
        button.performClick()
        alert(home.getString(R.string.un_publish_category_message)).press()
        awaitMain { stored("21")!!["is_published"].asString.takeIf { it == "0" } }
        // The row's button changes to Publish; trim ignores spaces around the label.
        awaitMain { row(root, R.id.category_list_recycler_view, 0).findViewById<Button>(R.id.publish_unpublish_btn).text.toString().trim().takeIf { it == "Publish" } }
    }
}
