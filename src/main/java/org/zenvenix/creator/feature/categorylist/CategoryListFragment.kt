/*
 * Shows one level of a category tree as a two-column grid, loading it page by page through a
 * repository and adding pages when the adapter calls onLoadMore. The "category_id" and
 * "category_title" arguments set by newInstance drive the request, the toolbar title and which
 * menu items appear; the id "0" marks the top level. The fragment is the callback for the list,
 * publish and delete repositories and for the adapter's cell clicks, so results come back into
 * onCategoriesLoaded, onCategoryPublished and onCategoryDeleted. Local broadcasts registered in
 * onCreateView keep items and counts in step with other screens, and a bottom sheet returns edit,
 * delete and publish choices through onActivityResult under request code 1.
 */
package org.zenvenix.creator.feature.categorylist

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.applications.view.ApplicationListFragment
import org.zenvenix.creator.feature.categorylist.categoryBottomSheet.CategoryOptionBottomSheet
import org.zenvenix.creator.feature.guide.view.IPSDKGuideFragment
import org.zenvenix.creator.feature.guide.view.IPSDKSearchGuideFragment
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.login.LoginFragment
import org.zenvenix.creator.feature.postCategory.view.IPSDKCreateCategoryFragment
import org.zenvenix.creator.feature.profile.InsightAnalyticsForLogoutRepository
import org.zenvenix.creator.feature.profile.ProfileFragment
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.CategoryRequestData
import org.zenvenix.creator.restapi.model.DeleteCategoryApiResponse
import org.zenvenix.creator.restapi.model.DeleteCategoryBody
import org.zenvenix.creator.restapi.model.PublishCategoryApiResponse
import org.zenvenix.creator.restapi.model.PublishCategoryBody
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil
import org.zenvenix.creator.util.CreatorApplication
import GarroNia.OPEN_BRACE.AppUtil
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.CategoryDeleteCallback
import GarroNia.OPEN_BRACE.CategoryListCallback
import GarroNia.OPEN_BRACE.PublishCategoryCallback
import GarroNia.OPEN_BRACE.SessionListener

/**
 * Implements the repository callbacks and the adapter's cell listener itself, so each repository
 * and the adapter hold a reference to this instance and call back into it.
 */
class CategoryListFragment : BaseFragment(),
    SessionListener,
    CategoryListAdapter.CellClickListener,
    PublishCategoryCallback,
    CategoryDeleteCallback,
    CategoryListCallback {

    companion object FACTORY {
        // Creates the fragment with its category arguments
        fun newInstance(category_id: String, category_title: String): CategoryListFragment {
            val mFragment = CategoryListFragment()
            val b = Bundle()
            // push categoryId into bundle
            b.putString("category_id", category_id)
            b.putString("category_title", category_title)
            mFragment.arguments = b
            return mFragment
        }
    }

    // Variables Declaration
    private lateinit var mContext: Context
    private lateinit var adapter: CategoryListAdapter
    private lateinit var categoryListRepository: CategoryListRepository
    private lateinit var categoryPublishRepository: CategoryPublishRepository
    private lateinit var categoryDeleteRepository: CategoryDeleteRepository
    private lateinit var mAppSessionManager: AppSessionManager
    private var insightAnalyticsForLogoutRepository: InsightAnalyticsForLogoutRepository? = null

    /**
     * Null when no argument was given, in which case requests and new categories use parent 0. The
     * value "0" selects top-level behaviour: the application name as toolbar title, no up arrow,
     * and a visible logout item.
     */
    private var categoryId: String? = null
    private var categoryTitle: String? = null
    /**
     * Set to true for the edit choice and false for the delete choice in onActivityResult, then
     * passed on to the edit screen.
     */
    private var isFromEdit: Boolean = false
    /**
     * Inflated once and returned on every later onCreateView, so the same view hierarchy, adapter
     * and loaded items survive back navigation.
     */
    private lateinit var mView: View
    /**
     * Guards the one-time list setup in onViewCreated, which pairs with the one-time inflation of
     * mView.
     */
    private var isInitialized: Boolean = false
    /**
     * Sent as the paging offset. After each non-empty page it is set to adapter.itemCount, so it
     * counts items rather than pages: after a first full page of 20, it becomes 20 if the adapter
     * holds only those items.
     */
    private var currentPage : Int = 0
    /**
     * Both the number of rows asked for and the size a page must reach before the adapter is told
     * more may follow.
     */
    private var pageSize : Int = 20
    private var searchContainer: ConstraintLayout? = null

    /**
     * Replaces this screen with the one whose class name and bundle were saved on
     * CreatorApplication. The saved state is cleared only in the branches that navigate, so when a
     * branch's condition fails the state stays for a later attempt.
     */
    private fun restoreSavedFragment() {
        val fragmentName = CreatorApplication.savedFragmentName
        // Both the name and the bundle must be present; a name that matches none of the three
        // classes below does nothing.
        if (CreatorApplication.savedBundle == null || fragmentName == null) return
        when (fragmentName) {
            IPSDKGuideFragment::class.java.name -> {
                val guideFragment = IPSDKGuideFragment()
                guideFragment.arguments = CreatorApplication.savedBundle
                // The guide screen is restored only when the saved bundle has a non-empty category
                // id.
                if (CreatorApplication.savedBundle?.containsKey("category_id") == true &&
                    !CreatorApplication.savedBundle?.getString("category_id").isNullOrEmpty()
                ) {
                    CreatorApplication.instance.resetSavedState()
                    replaceFragment(R.id.container, guideFragment, IPSDKGuideFragment::class.java.simpleName)
                }
            }
            ICSDKStepListFragment::class.java.name -> {
                val icsdkStepListFragment = ICSDKStepListFragment()
                icsdkStepListFragment.arguments = CreatorApplication.savedBundle
                // The step list is restored with no check on the bundle's contents.
                CreatorApplication.instance.resetSavedState()
                replaceFragment(R.id.container, icsdkStepListFragment, ICSDKStepListFragment::class.java.simpleName)
            }
            CategoryListFragment::class.java.name -> {
                val categoryListFragment = CategoryListFragment()
                categoryListFragment.arguments = CreatorApplication.savedBundle
                // A saved id of "0" is the top level, which this fragment already is, so nothing
                // is replaced and the state is kept.
                if (CreatorApplication.savedBundle?.containsKey("category_id") == true &&
                    CreatorApplication.savedBundle?.getString("category_id") != "0"
                ) {
                    // The new CategoryListFragment runs restoreSavedFragment in its own onCreate.
                    // Clearing first stops it from finding the same state and replacing itself
                    // again.
                    CreatorApplication.instance.resetSavedState()
                    replaceFragment(R.id.container, categoryListFragment, CategoryListFragment::class.java.simpleName)
                }
            }
        }
    }

    private fun initSearchContainer(view: View) {
        searchContainer = view.findViewById(R.id.et_categoryListPage_searchContainer)
        searchContainer?.setOnClickListener {
            val searchFragment = IPSDKSearchGuideFragment.factory.createFragment("","Guides",true)
            // addFragment puts the search screen on top of this one instead of replacing it, so
            // this list and its loaded pages stay underneath.
            addFragment(R.id.container, searchFragment,
                IPSDKSearchGuideFragment::class.java.name)
        }
    }
    private fun initRepositories() {
        // Must run before anything that uses mContext or mAppSessionManager; onCreateView calls it
        // before inflating the layout.
        mContext = requireActivity()
        categoryListRepository = CategoryListRepository(mContext)
        // Each repository reports back to this fragment through the callback interfaces it
        // implements.
        categoryListRepository.setResponseCallback(this)
        categoryPublishRepository = CategoryPublishRepository(mContext)
        categoryPublishRepository.setResponseCallback(this)
        categoryDeleteRepository = CategoryDeleteRepository(mContext)
        categoryDeleteRepository.setResponseCallback(this)
        mAppSessionManager = AppSessionManager(mContext)

        // Runs before mView is inflated, while the fragment's view is still null, so only the
        // action bar part takes effect here. onFragmentVisible calls setupToolbar again once the
        // view exists.
        setupToolbar()
    }

    // Enable and disable addButton
    private fun enableAddButton() {
        view?.findViewById<FloatingActionButton>(R.id.add_category_layout)?.isEnabled  = true
    }

    private fun disableAddButton() {
        view?.findViewById<FloatingActionButton>(R.id.add_category_layout)?.isEnabled  = false
    }

    // Toolbar setup
    private fun setupToolbar() {
        // Without a title argument the action bar and the add button are left unchanged.
        if (categoryTitle != null) {
            configureActionBar()
            enableAddButton()
        }
    }

    private fun configureActionBar() {
        val activity = activity as IPSDKHomeDialogActivity?
        val actionBar = activity?.supportActionBar
        actionBar?.show()
        // The built-in title is blanked, and the visible text is set through the activity's
        // setToolbarTitle below.
        actionBar?.title = ""
        actionBar?.setDisplayShowTitleEnabled(true)

        // At the top level there is no parent to go up to, so the up arrow is hidden and the
        // application name is shown. At any other level the up arrow shows next to the category's
        // title.
        if (categoryId == "0") {
            actionBar?.setDisplayHomeAsUpEnabled(false)

            val activity = activity as IPSDKHomeDialogActivity?
            activity?.setToolbarTitle(mAppSessionManager.applicationName)

        } else {
            actionBar?.setDisplayHomeAsUpEnabled(true)
            val activity = activity as IPSDKHomeDialogActivity?
            activity?.setToolbarTitle(categoryTitle)
        }

        actionBar?.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.white))
        actionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(mContext, R.drawable.ipsdk_ic_back_arrow))
    }

    // Role based "addButton" visibility
    private fun updateAddButtonVisibility() {
        // Only the exact role "user" hides the add button; any other role string shows it.
        if (mAppSessionManager.user.role == "user") {
            view?.findViewById<FloatingActionButton>(R.id.add_category_layout)?.visibility =
                View.GONE
        } else {
            view?.findViewById<FloatingActionButton>(R.id.add_category_layout)?.visibility =
                View.VISIBLE
        }
    }

    private fun setAddButtonClickListener() {
        requireView().findViewById<FloatingActionButton>(R.id.add_category_layout)
            .setOnClickListener {
                disableAddButton()
                // A null categoryId creates the new category under "0", matching the parent 0 that
                // buildCategoryRequest uses for a null id.
                if (categoryId != null) {
                    val fragment = IPSDKCreateCategoryFragment.newInstance(
                        categoryId.toString(), categoryTitle.toString())
                    replaceFragment(R.id.container, fragment,
                        IPSDKCreateCategoryFragment::class.java.simpleName)
                } else {
                    val fragment =
                        IPSDKCreateCategoryFragment.newInstance(0.toString(), categoryTitle.toString())
                    replaceFragment(R.id.container, fragment,
                        IPSDKCreateCategoryFragment::class.java.simpleName)
                }
            }
    }

    // Section: RecyclerView & Adapter
    private fun setupSwipeRefresh() {
        // A pull clears the list and reloads from offset 0, then stops the spinner and disables
        // pulling. onCategoriesLoaded re-enables pulling only when a non-empty page arrives.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.setOnRefreshListener {
            resetAndReload()
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isRefreshing = false
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled =
                false
        }
    }

    private fun resetAndReload() {
        // Resets the offset before clearing the adapter, so the next request starts from the first
        // row again. Also used for the "add_category_list" broadcast.
        if (adapter != null) {
            currentPage = 0
            enableAddButton()
            adapter.clearAll()
            loadCategories()
        }
    }

    private fun setupRecyclerView() {
        // Two equal columns.
        view?.findViewById<RecyclerView>(R.id.category_list_recycler_view)?.layoutManager =
            GridLayoutManager(context, 2)

        adapter = CategoryListAdapter()

        // Starts with an empty list. Pages are added later through appendCategories as the
        // repository answers.
        adapter.setup(
            mAppSessionManager,
            requireView().findViewById<RecyclerView>(R.id.category_list_recycler_view),
            mContext, ArrayList()
        )
        // Routes cell events to the CellClickListener overrides further down.
        adapter.setCellClickListener(this)
        view?.findViewById<RecyclerView>(R.id.category_list_recycler_view)?.adapter =
            adapter
    }

    // Category item loading logic
    private fun loadCategories() {
        // Offline there is no request. The spinner is hidden and an OK alert is shown instead, so
        // a pull or onLoadMore without network only shows the alert.
        if (AppUtil.isNetworkAvailable(mContext)) {
            showProgress()
            requestCategoryList()
        } else {
            hideProgress()
            showOkAlert(resources.getString(R.string.no_internet_message))
        }
    }

    private fun requestCategoryList() {
        categoryListRepository
            .fetchCategories(buildCategoryRequest())
    }

    /**
     * Picks one of three request shapes. The role "user" always uses categoryId and sends "1" in
     * the third field. Other roles send an empty string there, and their parent is categoryId or 0
     * when that is null. For example, id "12" at offset 0 gives (appId, 12, "", 20, 0, "mobile").
     */
    private fun buildCategoryRequest(): CategoryRequestData {
        val appId = mAppSessionManager.applicationId
        return if (mAppSessionManager.user.role == "user") {
            CategoryRequestData(
                appId.toInt(),
                categoryId!!.toInt(),
                "1",
                pageSize,
                currentPage,
                "mobile"
            )
        } else if (categoryId != null) {
            CategoryRequestData(
                appId.toInt(),
                categoryId!!.toInt(),
                "",
                pageSize,
                currentPage,
                "mobile"
            )
        } else {
            CategoryRequestData(
                appId.toInt(),
                0,
                "",
                pageSize,
                currentPage,
                "mobile"
            )
        }
    }

    // hide and show progressbar method
    private fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
    }

    /**
     * Shows an alert that the user must dismiss with OK.
     */
    private fun showOkAlert(message: String) {
        // Shows an alert that the user must dismiss with OK.
        CommonUtil.showOkAlert(mContext, message)
    }

    // showing the list or the no categories text
    private fun showList() {
        // showList and showEmptyState each show one of the swipe layout and the no-category text
        // and hide the other.
        view?.findViewById<AppCompatTextView>(R.id.ipsdk_no_category_available)?.visibility =
            View.GONE
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.visibility =
            View.VISIBLE
    }

    private fun showEmptyState() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.visibility =
            View.GONE
        view?.findViewById<AppCompatTextView>(R.id.ipsdk_no_category_available)?.visibility =
            View.VISIBLE
    }

    // Category publish logic
    private fun publishCategory(
        position: Int,
        categoryData: CategoryData,
        categoryId: String,
        isPublish: String
    ) {
        // The position and item travel through the repository call and come back in
        // onCategoryPublished, which uses them to update the right cell.
        showProgress()
        categoryPublishRepository.publishCategory(
            position,
            categoryData,
            buildPublishBody(categoryId, isPublish)
        )
    }

    private fun buildPublishBody(categoryId: String, isPublish: String): PublishCategoryBody {
        val body = PublishCategoryBody()
        body.category_id = categoryId
        body.publish = isPublish
        return body
    }

    // A pop up for delete category
    private fun showDeleteFirstSubCategoryDialog(message: String) {
        // Offers only an OK button, which cancels the dialog. Tapping outside also dismisses it
        // because the dialog is cancelable.
        val builder = AlertDialog.Builder(mContext)
        builder.setMessage(message)
            .setCancelable(true)
        builder.setNegativeButton(
            mContext.resources.getString(R.string.ipsdk_ok)
        ) { dialog, _ -> dialog.cancel() }
        builder.create().show()
    }

    // Open edit category
    private fun openEditCategory(position: Int, categoryData: CategoryData, isFromEdit: Boolean) {
        // Passes the row's position and data to the create screen, which opens in edit mode when
        // isFromEdit is true.
        val fragment = IPSDKCreateCategoryFragment.newInstance(position, categoryData, isFromEdit)
        replaceFragment(R.id.container, fragment, IPSDKCreateCategoryFragment::class.java.simpleName)
    }

    // Delete category
    private fun buildDeleteBody(categoryId: String): DeleteCategoryBody {
        val body = DeleteCategoryBody()
        body.category_id = categoryId
        return body
    }

    private fun confirmUnpublish(
        message: String,
        position: Int,
        categoryData: CategoryData,
        categoryId: String,
        isPublish: String
    ) {
        // Only the positive "unpublish" button sends the request; cancelling leaves the item
        // unchanged.
        CommonUtil.showAlertDialog(mContext, "", message,
            getString(R.string.unpublish), getString(R.string.ipsdk_cancel)
        ) { dialog, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                publishCategory(position, categoryData, categoryId, isPublish)
            }
        }
    }

    // send broadcast to parent for update child
    private fun broadcastChildAdded(categoryData: CategoryData) {
        // Builds the same "refresh_category_list" shape that the receiver reads in its child
        // branch, with the tag "add".
        val intent = Intent("refresh_category_list")
            .putExtra("has_child_tag", "add")
            .putExtra("has_child", "has_child")
            .putExtra("category_list_response", categoryData as Parcelable)
        AppUtil.sendLocalBroadcast(mContext, intent)
    }

    private fun broadcastChildRemoved(categoryData: CategoryData) {
        // Sent after a delete. Every CategoryListFragment whose receiver is still registered gets
        // it, including this one and any list kept on the back stack, and each passes it to
        // adapter.removeChild.
        val intent = Intent("refresh_category_list")
            .putExtra("has_child_tag", "remove")
            .putExtra("has_child", "has_child")
            .putExtra("category_list_response", categoryData as Parcelable)

        AppUtil.sendLocalBroadcast(mContext, intent)
    }

    // Broadcast receiver for category list updates
    private val categoryReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Each handled action returns. Only an action matching none of the four branches reaches
        // the toast at the end, and the receiver is registered for these four actions alone.
        override fun onReceive(intentContext: Context, intent: Intent) {
            when (intent.action) {
                "add_category_list" -> {
                    resetAndReload()
                    return
                }
                "update_category_list" -> {
                    // Only the list whose categoryId equals the sent parent_id replaces the item;
                    // lists for other levels ignore the broadcast.
                    if (intent.getStringExtra("parent_id") == categoryId) {
                        adapter.replaceItem(
                            intent.getParcelableExtra<CategoryData>("update_category_data")!!
                        )
                    }
                    return
                }
                "refresh_category_list" -> {
                    var hasTour: String? = null
                    var hasTourTag: String? = null
                    var hasChild: String? = null
                    var hasChildTag: String? = null
                    var tourPostTour: TourPostTour? = null
                    var categoryData: CategoryData? = null
                    // getStringExtra returns null for a missing extra, so a broadcast without
                    // "has_tour" takes the child branch.
                    if (intent.getStringExtra("has_tour") == "has_tour") {
                        hasTourTag = intent.getStringExtra("has_tour_tag").toString()
                        hasTour = intent.getStringExtra("has_tour").toString()
                        tourPostTour = intent.getParcelableExtra<TourPostTour>("tour_list_response")!!
                    } else {
                        hasChildTag = intent.getStringExtra("has_child_tag").toString()
                        hasChild = intent.getStringExtra("has_child").toString()
                        categoryData =
                            intent.getParcelableExtra<CategoryData>("category_list_response")!!
                    }
                    // All four tour tags, "add", "remove", "publish" and "unpublish", reach
                    // updateTourCounts with the same arguments. Any other tag falls through to the
                    // return below.
                    if (hasTour != null && hasTour == "has_tour") {
                        if (hasTourTag == "add") {
                            adapter.updateTourCounts(
                                hasTourTag!!,
                                hasTour,
                                tourPostTour!!
                            )
                            return
                        } else if (hasTourTag == "remove") {
                            adapter.updateTourCounts(
                                hasTourTag!!,
                                hasTour,
                                tourPostTour!!
                            )
                            return
                        } else if (hasTourTag == "publish") {
                            adapter.updateTourCounts(
                                hasTourTag!!,
                                hasTour,
                                tourPostTour!!
                            )
                            return
                        } else if (hasTourTag == "unpublish") {
                            adapter.updateTourCounts(
                                hasTourTag!!,
                                hasTour,
                                tourPostTour!!
                            )
                            return
                        }
                    } else if (hasChild != null && hasChild == "has_child") {
                        // The child tag "add" updates the count, while "remove" calls removeChild.
                        // Other tags are ignored.
                        if (hasChildTag == "add") {
                             adapter.updateChildCount(
                                 hasChildTag!!,
                                 hasChild,
                                 categoryData!!
                             )
                            return
                        } else if (hasChildTag == "remove") {
                            adapter.removeChild(
                                hasChildTag!!,
                                hasChild,
                                categoryData!!
                            )
                            return
                        }
                    }
                    return
                }
                "tour_published_count" -> {
                    // Either extra may be null if the sender left it out, and it is passed on to
                    // the adapter unchanged.
                    val catId = intent.getStringExtra("category_id")
                    val status = intent.getStringExtra("tour_is_published")
                    adapter.updatePublishCount(catId, status)
                    return
                }
            }
            Toast.makeText(intentContext, "Action Not Found", Toast.LENGTH_LONG).show()
        }
    }

    // LifeCycle Override Methods Section
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring here, before any view exists, lets a saved screen replace this one before the
        // list starts loading.
        setHasOptionsMenu(true)
        restoreSavedFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // On later calls, such as after returning from the back stack, the arguments, repositories
        // and receiver are left as they are and the cached view is returned.
        if (!::mView.isInitialized) {
            categoryId = arguments?.getString("category_id")
            categoryTitle = arguments?.getString("category_title")
            initRepositories()
            // Register broadcast receiver for category list
            LocalBroadcastManager.getInstance(mContext).registerReceiver(categoryReceiver,
                IntentFilter("update_category_list"))
            LocalBroadcastManager.getInstance(mContext).registerReceiver(categoryReceiver,
                IntentFilter("add_category_list"))
            LocalBroadcastManager.getInstance(mContext).registerReceiver(categoryReceiver,
                IntentFilter("refresh_category_list"))
            LocalBroadcastManager.getInstance(mContext).registerReceiver(categoryReceiver,
                IntentFilter("tour_published_count"))

            mView = inflater.inflate(R.layout.ipsdk_category_list_fragment, container, false)
            initSearchContainer(mView)
        }
        return mView
    }

    override fun onFragmentVisible() {
        // Reapplies the toolbar each time this fragment becomes visible again, so the title, the
        // up arrow and the add button match this level rather than the screen that was shown
        // before.
        super.onFragmentVisible()
        setupToolbar()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view is kept across back navigation, so set it up only once
        if (!isInitialized) {
            isInitialized = true

            setupRecyclerView()
            setupSwipeRefresh()

            // Pull-to-refresh stays off until the first non-empty page arrives in
            // onCategoriesLoaded.
            requireView()
                .findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = false

            // The first load runs after the adapter exists, because its results are appended to
            // the adapter.
            loadCategories()

            updateAddButtonVisibility()
            setAddButtonClickListener()
        }
    }

    override fun onLoadMore() {
        // More pages are loaded only once currentPage, set to the item count after a non-empty
        // page, is above 1. A first page with a single item leaves it at 1, so no further page is
        // requested.
        if (currentPage > 1) {
            loadCategories()
        }
    }

    override fun onCategoriesLoaded(categoryDataList: List<CategoryData?>) {
        hideProgress()
        // Null entries are dropped before they reach the adapter, but the page-size check below
        // counts the raw list.
        if (!categoryDataList.isEmpty()) {
            adapter.appendCategories(categoryDataList.filterNotNull())
            // The next page is asked for only when this one came back full, so a short page
            // (fewer than 20 with pageSize 20) ends paging.
            if (categoryDataList.size >= pageSize) {
                adapter.setLoaded()
            }
            // The item count becomes the offset for the next request.
            currentPage = adapter.itemCount
            showList()
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled =
                true
        } else if (currentPage < 1) {
            showEmptyState()
        }
    }

    override fun onCategoryPublished(
        publishCategoryApiResponse: PublishCategoryApiResponse,
        position: Int,
        categoryData: CategoryData
    ) {
        hideProgress()
        // Shows the first server message. A null message list makes the toast show the text
        // "null".
        Toast.makeText(
            getContext(), publishCategoryApiResponse.message?.get(0)
                .toString(), Toast.LENGTH_SHORT
        ).show()
        // Flips the published flag locally without reloading. "1" becomes "0", and any other
        // value, null included, becomes "1".
        categoryData.is_published = if ("1" == categoryData.is_published) "0" else "1"
        adapter.updateItem(position, categoryData)
    }

    override fun onCategoryDeleted(
        deleteCategoryApiResponse: DeleteCategoryApiResponse,
        categoryData: CategoryData
    ) {
        hideProgress()
        Toast.makeText(
            getContext(), mContext.resources.getString(R.string.ipsdk_category_deleted),
            Toast.LENGTH_SHORT
        ).show()
        // Removes the row locally, then broadcasts so that other registered lists can adjust their
        // child counts.
        adapter.removeItem(categoryData)
        broadcastChildRemoved(categoryData)
    }

    override fun onListEmpty() {
        // Called by the repository when the list comes back empty.
        showEmptyState()
    }

    override fun onError(message: String?) {
        // Any repository failure lands here and stops the spinner that showProgress started.
        showError(message)
        hideProgress()
    }

    override fun onDestroy() {
        super.onDestroy()
        // LocalBroadcastManager drops every filter registered for this receiver in one call,
        // covering all four actions.
        LocalBroadcastManager.getInstance(mContext)
            .unregisterReceiver(categoryReceiver)
    }

    // Implemented methods of CategoryListAdapter.CellClickListener
    override fun openSubCategories(categoryData: CategoryData) {
        // Opens the child level as a new instance of this same class, which loads the child's own
        // categories.
        val fragment = newInstance(
            categoryData.category_id.toString(),
            categoryData.category_title.toString()
        )
        replaceFragment(
            R.id.container, fragment,
            CategoryListFragment::class.java.simpleName
        )
    }

    override fun openTours(categoryData: CategoryData) {
        // Opens the guide screen for this category with false and the item's published flag.
        val fragment = IPSDKGuideFragment.newInstance(
            categoryData.category_id.toString(),
            categoryData.category_title.toString(), false,
            categoryData.is_published.toString()
        )
        replaceFragment(
            R.id.container, fragment,
            IPSDKGuideFragment::class.java.simpleName
        )
    }
    override fun onPublishToggle(
        position: Int,
        categoryData: CategoryData,
        isPublish: String
    ) {
        // "0" means unpublish, which needs a confirmation first. Any other value publishes at
        // once.
        if ("0" == isPublish) {
            val message: String = mContext.resources.getString(R.string.un_publish_category_message)
            confirmUnpublish(
                message, position, categoryData,
                categoryData.category_id.toString(), isPublish
            )
        } else {
            publishCategory(
                position, categoryData,
                categoryData.category_id.toString(), isPublish
            )
        }
    }

    override fun onMoreClick(position: Int, categoryDataList: ArrayList<CategoryData>) {
        val user = mAppSessionManager.user
        val categoryOptionBottomSheet: BottomSheetDialogFragment =
            CategoryOptionBottomSheet.newInstance(
                position,
                categoryDataList,
                user
            )
        // Request code 1 sends the bottom sheet's choice back to onActivityResult below.
        categoryOptionBottomSheet.setTargetFragment(this, 1)
        categoryOptionBottomSheet.show(
            requireActivity().supportFragmentManager,
            CategoryOptionBottomSheet::class.java.simpleName
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // code related to handle bottomsheet options like Edit Category, Delete Category and Publish Category
        if (requestCode == 1) {
            if (resultCode == 1 && data != null) {
                val type = data.getIntExtra("type", -1)
                val position = data.getIntExtra("position", -1)
                val categoryDataList = data.getSerializableExtra("category_list") as ArrayList<CategoryData>

                if (type == 4) {
                    isFromEdit = true
                    val categoryData = categoryDataList[position]

                    openEditCategory(position, categoryData, isFromEdit)
                } else if (type == 3) {
                    isFromEdit = false

                    // A category whose has_child is "1" cannot be deleted. The user is told to
                    // delete its subcategories first and no request is sent.
                    if (categoryDataList[position].has_child == "1") {
                        val message: String =
                            mContext.resources.getString(R.string.ipsdk_delete_subcategory_first)
                        showDeleteFirstSubCategoryDialog(message)
                    } else {
                        // Delete the category when it has no sub categories
                        showProgress()
                        categoryDeleteRepository.deleteCategory(
                            categoryDataList[position],
                            buildDeleteBody(categoryDataList[position].category_id.toString())
                        )
                    }
                } else if (type == 2) {
                    val category = categoryDataList[position]
                    // Publishing needs the adapter to report children for the category. Otherwise
                    // the no-guide alert offers to create one. A row with a null published flag
                    // does nothing.
                    if (::adapter.isInitialized && adapter.hasChildren(category)) {
                        if (categoryDataList[position].is_published != null) {
                            onPublishToggle(position, categoryDataList[position], "1")
                        }
                        return
                    }
                    showNoGuideAlert(category)
                }
            }
        }
    }

    override fun showNoGuideAlert(categoryData: CategoryData) {
        // The positive "create" button opens the guide screen for this category; cancel does
        // nothing.
        CommonUtil.showAlertDialog(mContext,
            getString(R.string.ipsdk_no_guide_alert_title),
            getString(R.string.ipsdk_no_guide_alert_desc),
            getString(R.string.ipsdk_create),
            getString(R.string.ipsdk_cancel)) { dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    openTours(categoryData)
                }
        }
    }

    // Inflate menu and add to parent ActionDialog
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The app switcher and publish items are always hidden here. Logout is shown only at the
        // top level, where categoryId is "0".
        inflater.inflate(R.menu.icsdk_menu_app_switcher, menu)
        val apps = menu.findItem(R.id.ipsdk_action_apps)
        apps.isVisible = false
        val logout = menu.findItem(R.id.ipsdk_action_logout)
        logout.isVisible = (categoryId == "0")

        val publish = menu.findItem(R.id.ipsdk_action_publish)
        publish?.isVisible = false
        super.onCreateOptionsMenu(menu, inflater)
    }

    // Handle parent menu options item
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.ipsdk_action_apps -> showFragment(
                R.id.container, ApplicationListFragment.newInstance())
            // The logout item opens the profile screen rather than ending the session here.
            R.id.ipsdk_action_logout -> {
                val fragment = ProfileFragment.newInstance()
                replaceFragment(
                    R.id.container, fragment,
                    ProfileFragment::class.java.simpleName
                )
            }
        }
        // Returns the superclass's result for every item, including the two handled above.
        return super.onOptionsItemSelected(item)
    }

    // Handle SessionListener callbacks
    override fun onSessionExpired() {
        // Clears the stored session before showing the login screen, so the login screen does not
        // start from the expired session.
        super<SessionListener>.onSessionExpired()
        Toast.makeText(
            mContext, getString(R.string.ipsdk_session_expire),
            Toast.LENGTH_SHORT
        ).show()
        mAppSessionManager.clearSession()
        showFragmentWithTag(LoginFragment(), "LoginFragment")
    }

    override fun popBackStack() {
        // Skips the pop when the fragment is no longer attached, since requireActivity would throw
        // then.
        if (isAdded) {
            requireActivity().supportFragmentManager.popBackStackImmediate()
        }
    }

    override fun onDestroyView() {
        // The cached mView and the registered receiver are kept here; only onDestroy unregisters
        // the receiver.
        super.onDestroyView()
    }
}
