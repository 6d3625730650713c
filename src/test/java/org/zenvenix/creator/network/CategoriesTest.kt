/*
 * Tests the category repositories used by the category screens against the backend from
 * BackendRule. Each test gives a repository a callback, calls it, and uses awaitMain to wait until
 * the callback fills a local variable. It then reads the resulting state back through categories.
 * Callbacks that must not fire throw AssertionError, so an unexpected error or expired session
 * fails the test instead of hanging it.
 */
package org.zenvenix.creator.network

import GarroNia.OPEN_BRACE.CategoryDeleteCallback
import GarroNia.OPEN_BRACE.CategoryListCallback
import GarroNia.OPEN_BRACE.CategoryEditCallback
import GarroNia.OPEN_BRACE.CategoryCreateCallback
import GarroNia.OPEN_BRACE.PublishCategoryCallback
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.zenvenix.creator.BackendRule
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.categorylist.CategoryDeleteRepository
import org.zenvenix.creator.feature.categorylist.CategoryListRepository
import org.zenvenix.creator.feature.categorylist.CategoryPublishRepository
import org.zenvenix.creator.feature.postCategory.CategoryDataRepository
import org.zenvenix.creator.feature.postCategory.CategoryEditRepository
import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.CategoryPostApiResponse
import org.zenvenix.creator.restapi.model.CategoryPostBody
import org.zenvenix.creator.restapi.model.CategoryRequestData
import org.zenvenix.creator.restapi.model.DeleteCategoryApiResponse
import org.zenvenix.creator.restapi.model.DeleteCategoryBody
import org.zenvenix.creator.restapi.model.EditCategoryBody
import org.zenvenix.creator.restapi.model.PublishCategoryApiResponse
import org.zenvenix.creator.restapi.model.PublishCategoryBody

/** Category jobs through the repositories the category screens use. */
@RunWith(RobolectricTestRunner::class)
class CategoriesTest {
    @get:Rule val rule = BackendRule()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Every repository call below needs a signed-in session.
     */
    @Before fun signIn() { rule.signIn() }

    /**
     * Lists the children of parentId (0 lists the roots) through CategoryListRepository and waits
     * for the loaded callback. Null entries in the delivered list are dropped.
     */
    private fun categories(parentId: Int): List<CategoryData> {
        var result: List<CategoryData>? = null
        CategoryListRepository(context).apply {
            setResponseCallback(object : CategoryListCallback {
                override fun onCategoriesLoaded(categoryDataList: List<CategoryData?>) { result = categoryDataList.filterNotNull() }
                override fun onSessionExpired() = throw AssertionError("expired")
                override fun onError(message: String?) = throw AssertionError(message)
            })
        }.fetchCategories(CategoryRequestData(11, parentId, "", 20, 0, "mobile"))
        return awaitMain { result }
    }

    @Test
    fun rootAndSubCategoriesWithTheirCounts() {
        val root = categories(0)
        assertEquals(listOf("21", "22"), root.map { it.category_id })
        // Root category 21 reports one child, one published tour and one unpublished tour, all as
        // strings.
        assertEquals(listOf("1", "1", "1"), root[0].run { listOf(has_child, total_publish_tour, total_unpublish_tour) })
        assertEquals(listOf("Sign in"), categories(21).map { it.category_title })
    }

    @Test
    fun aCreatedCategoryAppearsInTheNextListAndCanBeEdited() {
        var created: CategoryPostApiResponse? = null
        CategoryDataRepository(context).apply {
            setResponseInterface(object : CategoryCreateCallback {
                override fun onCategoryCreated(response: CategoryPostApiResponse) { created = response }
                override fun onError(message: String?) = throw AssertionError(message)
            })
        }.postCategory(CategoryPostBody("11", "21", "Passwords", "Resetting"))
        awaitMain { created }
        val added = categories(21).single { it.category_title == "Passwords" }

        var edited: CategoryPostApiResponse? = null
        CategoryEditRepository(context).apply {
            setResponseInterface(object : CategoryEditCallback {
                override fun onSuccess(response: CategoryPostApiResponse) { edited = response }
                override fun onError(message: String?) = throw AssertionError(message)
            })
        }.editCategory(EditCategoryBody(added.category_id, "Password reset", "Resetting"))
        awaitMain { edited }
        assertEquals(listOf("Sign in", "Password reset"), categories(21).map { it.category_title })
    }

    @Test
    fun publishStoresTheFlag() {
        var published: PublishCategoryApiResponse? = null
        CategoryPublishRepository(context).apply {
            setResponseCallback(object : PublishCategoryCallback {
                override fun onCategoryPublished(response: PublishCategoryApiResponse, position: Int, categoryData: CategoryData) { published = response }
                override fun onError(message: String?) = throw AssertionError(message)
            })
        }.publishCategory(1, CategoryData("22"), PublishCategoryBody("22", "1"))
        assertEquals("Category published", awaitMain { published }.message?.get(0))
        assertEquals("1", categories(0).single { it.category_id == "22" }.is_published)
    }

    @Test
    fun deleteRemovesACategoryButNotOneWithChildren() {
        var outcome: String? = null
        val repository = CategoryDeleteRepository(context).apply {
            setResponseCallback(object : CategoryDeleteCallback {
                override fun onCategoryDeleted(response: DeleteCategoryApiResponse, categoryData: CategoryData) { outcome = "deleted ${categoryData.category_id}" }
                override fun onError(message: String?) { outcome = message }
            })
        }
        repository.deleteCategory(CategoryData("21"), DeleteCategoryBody("21"))
        assertEquals("Delete the sub categories first", awaitMain { outcome })
        outcome = null
        repository.deleteCategory(CategoryData("22"), DeleteCategoryBody("22"))
        assertEquals("deleted 22", awaitMain { outcome })
        assertEquals(listOf("21"), categories(0).map { it.category_id })
    }
}
