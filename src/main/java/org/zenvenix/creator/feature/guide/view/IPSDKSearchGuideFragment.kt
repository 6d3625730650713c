/*
 * Runs a guide search screen: text typed into the search field is debounced and sent through
 * GuideRepository, and results come back through the TourListListener callbacks, which fill
 * IPSDKGuideListAdapter one page at a time. The offset `page`, `searchText` and `isLoading` are
 * shared by the search, swipe-refresh and load-more paths, and keep requests and offsets
 * consistent. A row's menu opens GuideBottomSheet, whose result arrives in onActivityResult and
 * drives the delete, publish and unlock repositories. Their callbacks patch the adapter row and
 * send local broadcasts, while a receiver registered for four actions applies changes made on
 * other screens to this list.
 */
package org.zenvenix.creator.feature.guide.view

import GarroNia.OPEN_BRACE.AppUtil
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.PushCallback
import GarroNia.OPEN_BRACE.SessionExpiryListener
import GarroNia.OPEN_BRACE.TourApiResultListener
import GarroNia.OPEN_BRACE.TourDeleteCallback
import GarroNia.OPEN_BRACE.TourListListener

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.zenvenix.creator.R
import org.zenvenix.creator.feature.guide.GuideDeleteRepository
import org.zenvenix.creator.feature.guide.GuidePublishRepository
import org.zenvenix.creator.feature.guide.GuideRepository
import org.zenvenix.creator.feature.guide.GuideUnlockRepository
import org.zenvenix.creator.feature.guide.InsightAnalyticsForGuideSearchRepository
import org.zenvenix.creator.feature.guide.guideBottomSheet.GuideBottomSheet
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.login.LoginFragment
import org.zenvenix.creator.feature.postGuide.view.IPSDKCreateGuideFragment
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.restapi.model.GuideRequestData
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import org.zenvenix.creator.restapi.model.TourDeleteApiResponse
import org.zenvenix.creator.restapi.model.TourDeleteBody
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourPublishApiResponse
import org.zenvenix.creator.restapi.model.TourPublishBody
import org.zenvenix.creator.restapi.model.TourUnlockApiResponse
import org.zenvenix.creator.restapi.model.TourUnlockBody
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil
import org.zenvenix.player.feature.insights.LogGuideEvent

import java.util.ArrayList

/**
 * Implements every repository callback interface so that initRepositories can register this one
 * instance as the callback for each repository and the adapter.
 */
class IPSDKSearchGuideFragment : BaseFragment(), SessionExpiryListener,
    TourListListener, TourApiResultListener, TourDeleteCallback, PushCallback,
    IPSDKGuideListAdapter.GuideItemListener {
    private var searchView: SearchView? = null
    private var searchInput: AutoCompleteTextView? = null
    private var clearButton: AppCompatImageView? = null
    private var backButton: AppCompatImageView? = null
    /**
     * Set from requireActivity() in initRepositories, which runs before anything else reads it. It
     * is still used in onDestroy to unregister the receiver.
     */
    private lateinit var context: Context
    /**
     * Created in setupRecyclerView. initContent can run before that, through initRepositories, so
     * updateResultVisibility checks isInitialized before touching it.
     */
    private lateinit var adapter: IPSDKGuideListAdapter
    private lateinit var guideRepository: GuideRepository
    private lateinit var guideUnlockRepository: GuideUnlockRepository
    private lateinit var guidePublishRepository: GuidePublishRepository
    private lateinit var guideDeleteRepository: GuideDeleteRepository
    private lateinit var insightAnalyticsRepository: InsightAnalyticsForGuideSearchRepository
    private lateinit var insightLogger: LogGuideEvent
    private lateinit var sessionManager: AppSessionManager

    // Offset of the next page to request; grows by pageSize after each full page
    private var page = 0
    /**
     * This is both the page size asked of the server and the step for the offset: a first page of
     * 10 items moves page from 0 to 10, and the next load-more asks for offset 10.
     */
    private val pageSize = 10
    /**
     * Debounce window in milliseconds between the last keystroke and the request sent by
     * scheduleSearch.
     */
    private val searchDelay: Long
        get() = 500L

    private var categoryId: String? = null
    private var categoryTitle: String? = null
    /**
     * Set to true only by the edit action (type 3) in onActivityResult; every other action sets it
     * back to false.
     */
    private var pendingEdit = false
    /**
     * Decides whether the session's application id goes into a request when the search text or the
     * category is empty; see buildGuideRequest.
     */
    private var isSearchView = false
    private var searchText: String = ""
    /**
     * Passed on to the step list screen and to the publish dialog; showPublishDialog shows nothing
     * when this is null.
     */
    private var publishStatus: String? = "1"

    /**
     * True from the moment a request is sent until onTourListLoaded or onError runs.
     */
    private var isLoading = false
    private var spare = 0
    private var lastLoadTime: Long = 0
    private var lastSearchTime: Long = 0

    /**
     * Holds only the most recent page received, not the whole list shown by the adapter.
     */
    private var tourList: List<TourPostTour>? = null
    /**
     * A Handler built with no arguments is bound to the looper of the thread that constructs the
     * fragment. It is used only to post and cancel the debounced search.
     */
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onPrepareOptionsMenu is not called, and the apps and logout items would
        // stay visible.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // These keys must match the ones written by Factory.createFragment.
        categoryId = arguments?.getString("category_id")
        categoryTitle = arguments?.getString("category_title")
        isSearchView = arguments?.getBoolean("is_serch_view") ?: false
        // Bundle.getString with a default also returns "1" when the factory stored a null status,
        // so this stays null only when there are no arguments at all.
        publishStatus = arguments?.getString("is_published", "1")
        return inflater.inflate(R.layout.ipsdk_search_guide, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            AppUtil.hideKeyboard(view, it)
        }

        // The order matters. bindViews must come first because initRepositories uses searchInput
        // and backButton. initRepositories sets context and sessionManager, which
        // setupRecyclerView passes to the adapter.
        val activity = requireActivity()
        insightLogger = LogGuideEvent(activity)

        bindViews(view)
        initRepositories()
        setupRecyclerView()
        setupSwipeRefresh()

        // Swipe-to-refresh stays off until onTourListLoaded gets a non-empty page and turns it
        // back on.
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.setEnabled(false)

        // The view is created again after a back-stack return: drop the earlier registration first,
        // so each broadcast is handled once.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(tourUpdateReceiver)
        LocalBroadcastManager.getInstance(context).registerReceiver(
            tourUpdateReceiver, IntentFilter("update_tour_list")
        )
        LocalBroadcastManager.getInstance(context).registerReceiver(
            tourUpdateReceiver, IntentFilter("add_tour_list")
        )
        LocalBroadcastManager.getInstance(context).registerReceiver(
            tourUpdateReceiver, IntentFilter("update_tour_unlock")
        )
        LocalBroadcastManager.getInstance(context).registerReceiver(
            tourUpdateReceiver, IntentFilter("update_tour_publish")
        )

        setupListeners()
    }

    /**
     * Hook called by BaseFragment to rebuild the action bar and result visibility without making a
     * new request.
     */
    override fun refreshScreen() {
        super.refreshScreen()
        initContent()
    }

    /**
     * Reaches into the SearchView's own child views by their appcompat ids to get the text field
     * and close button. It also hides the magnifier icon and clears the underline plate's
     * background.
     */
    private fun bindViews(view: View) {
        searchView = view.findViewById(R.id.et_guideListPage_searchView)
        backButton = view.findViewById(R.id.iv_searchGuide_Back)

        searchView?.apply {
            searchInput = findViewById(androidx.appcompat.R.id.search_src_text)
            clearButton = findViewById(androidx.appcompat.R.id.search_close_btn)

            findViewById<ImageView>(androidx.appcompat.R.id.search_mag_icon).apply {
                visibility = View.GONE
                setImageDrawable(null)
            }

            findViewById<View>(androidx.appcompat.R.id.search_plate)
                .setBackgroundColor(Color.TRANSPARENT)
        }
    }

    private fun hideClearButton() {
        clearButton?.visibility = View.GONE
    }

    private fun showClearButton() {
        clearButton?.visibility = View.VISIBLE
    }

    /**
     * Registers nothing if the SearchView was not found, so the clear button and text watcher are
     * then inactive.
     */
    private fun setupListeners() {
        searchView?.let {
            clearButton?.setOnClickListener { v ->
                hideKeyboard(context, v)
                // Clearing the text also fires afterTextChanged with empty text, which hides the
                // empty-state icon and title as well. setupSwipeRefresh only attaches its listener
                // again; it does not reload.
                searchText = ""
                searchInput?.setText("")
                hideClearButton()
                setupSwipeRefresh()
                view?.findViewById<AppCompatTextView>(R.id.tv_lbl_search)?.visibility =
                    View.GONE
                view?.findViewById<CardView>(R.id.cv_search_result)?.visibility = View.GONE
            }

            searchInput?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable) {
                    when {
                        // Trimming removes every character up to and including a space. Two or
                        // more remaining characters start a search: "ab" searches, while "a"
                        // matches neither branch and leaves the screen as it is.
                        s.toString().trim { it <= ' ' }.length > 1 -> {
                            scheduleSearch()
                            showClearButton()
                        }

                        // Blank text hides the result header, result card and empty-state icon and
                        // title, but it sends no request, so the adapter keeps its old rows.
                        s.toString().trim { it <= ' ' }.isEmpty() -> {
                            hideClearButton()
                            view?.findViewById<AppCompatTextView>(R.id.tv_lbl_search)?.visibility =
                                View.GONE
                            view?.findViewById<CardView>(R.id.cv_search_result)?.visibility =
                                View.GONE
                            view?.findViewById<AppCompatImageView>(R.id.iv_emptyContainer_icon)?.visibility =
                                View.GONE
                            view?.findViewById<AppCompatTextView>(R.id.tv_emptyContainer_title)?.text =
                                ""
                        }
                    }
                }
            })
        }
    }

    private fun scheduleSearch() {
        // Cancels any search still waiting, so only the last keystroke inside the 500 ms window
        // runs. Typing "abc" quickly sends one request for "abc".
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            // The text is read when the delayed task runs, not when it was scheduled.
            searchText = searchInput?.text.toString().trim()
            // Resetting the offset to 0 before the fetch clears the old results. It also lets
            // fetchGuides get past the isLoading guard while an older request is still loading.
            page = 0
            adapter.reset()
            fetchGuides(searchText.trim())
            showClearButton()
        }, searchDelay)
    }

    /**
     * Each repository is given this fragment as its callback, so results from all of them return
     * to the override methods below.
     */
    private fun initRepositories() {
        val activity = requireActivity()
        context = activity

        guideRepository = GuideRepository(activity)
        guideRepository.setCallback(this)

        guideUnlockRepository = GuideUnlockRepository(context)
        guideUnlockRepository.setCallback(this)

        guidePublishRepository = GuidePublishRepository(context)
        guidePublishRepository.setCallback(this)

        guideDeleteRepository = GuideDeleteRepository(context)
        guideDeleteRepository.setCallback(this)

        insightAnalyticsRepository = InsightAnalyticsForGuideSearchRepository(context)
        insightAnalyticsRepository.setCallback(this)

        // This runs before the focus listener below is attached. That listener hides the keyboard
        // each time the field gains focus later.
        searchInput?.requestFocus()

        sessionManager = AppSessionManager(context)

        backButton?.setOnClickListener { v ->
            if (isAdded) {
                // Pops only while the fragment is still attached, because requireActivity would
                // throw otherwise.
                requireActivity().supportFragmentManager.popBackStackImmediate()
            }
            hideKeyboard(context, v)
        }

        searchInput?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                this@IPSDKSearchGuideFragment.activity?.let {
                    AppUtil.hideKeyboard(searchInput, it)
                }
            }
        }

        initContent()
    }

    private fun hideKeyboard(context: Context, view: View) {
        CommonUtil.hideKeyboard(context, view)
    }


    private fun setupRecyclerView() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_guide_list)
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = IPSDKGuideListAdapter()
        // Starts the adapter with an empty list; rows arrive only through setItems, addTour,
        // updateTour and removeTour.
        adapter.setup(sessionManager, recyclerView, context, ArrayList(), true)
        adapter.setGuideItemListener(this)
        requireView().findViewById<RecyclerView>(R.id.rv_guide_list)?.adapter = adapter
    }

    /**
     * Hides the host's action bar but still sets its title, background and up arrow, and also sets
     * the activity's own toolbar title from categoryTitle.
     */
    private fun setupActionBar() {
        val activityHome = activity as IPSDKHomeDialogActivity?
        val actionBar = activityHome?.supportActionBar
        actionBar?.hide()
        actionBar?.title = ""
        (activity as IPSDKHomeDialogActivity?)?.setToolbarTitle(categoryTitle)
        actionBar?.setBackgroundDrawable(
            ContextCompat.getDrawable(context, R.color.white)
        )
        actionBar?.setHomeAsUpIndicator(
            ContextCompat.getDrawable(
                context,
                R.drawable.ipsdk_ic_back_arrow
            )
        )
    }

    private fun initContent() {
        // The action bar and refresh listener are set up only for a screen opened with a category
        // title.
        if (categoryTitle != null) {
            setupActionBar()
            setupSwipeRefresh()
        }

        updateResultVisibility()
    }

    private fun setupSwipeRefresh() {
        val swipeRefresh =
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)
        // A pull starts again from offset 0 with the current searchText. It then stops the spinner
        // and turns swiping off until the next non-empty result turns it back on.
        swipeRefresh?.setOnRefreshListener {
            page = 0
            adapter.reset()
            fetchGuides(searchText)
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)
                ?.setRefreshing(false)
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)
                ?.setEnabled(false)
        }
    }

    private fun showProgress() {
        val view = view ?: return
        view.findViewById<RelativeLayout>(R.id.progress_bar_layout)?.visibility = View.VISIBLE
        view.findViewById<View>(R.id.progress_bar)?.visibility = View.VISIBLE
        // Making the overlay clickable lets it take taps while a request is running, so rows
        // beneath it cannot be tapped.
        view.findViewById<RelativeLayout>(R.id.progress_bar_layout)?.isClickable = true
    }

    private fun hideProgress() {
        // Hides only the outer layout; the inner progress bar keeps its visibility but is hidden
        // with its parent.
        view?.findViewById<RelativeLayout>(R.id.progress_bar_layout)?.visibility = View.GONE
    }

    private fun fetchGuides(searchText: String) {
        // The isLoading guard keeps load-more requests from overlapping; onTourListLoaded and
        // onError clear it. A new query or refresh (offset 0) is sent anyway and replaces the
        // request still loading. Blank text sends nothing and only hides the progress bar.
        if (searchText.isNotEmpty() && (!isLoading || page == 0)) {
            showProgress()
            isLoading = true
            guideRepository.fetchGuides(buildGuideRequest(searchText))
        } else
            hideProgress()
    }

    /**
     * The constructor's positional values are then overwritten field by field, and the category
     * check at the end wins. For example, with category "c1", isSearchView false and a non-empty
     * search, application_id is the session id and tour_url is null. With no category, the same
     * call gets category_id "", application_id "", and tour_url from the session.
     */
    private fun buildGuideRequest(searchText: String): GuideRequestData {
        val categoryId = categoryId.orEmpty()
        val applicationId = sessionManager.applicationId.orEmpty()

        val requestData = GuideRequestData(
            sessionManager.user.organizationId,
            applicationId.takeIf { isSearchView } ?: "",
            pageSize,
            page,
            "mobile",
            searchText,
            categoryId,
            getRoleFlag(),
            null, context.packageName
        )
        // This tests the field this.searchText, not the parameter. scheduleSearch assigns the
        // field before it fetches, so the two match on that path.
        if (this.searchText == "") {
            requestData.category_id = categoryId
            requestData.application_id = if (isSearchView) applicationId else ""

        } else {
            requestData.category_id = categoryId
            requestData.application_id = applicationId
            requestData.tour_url = null
        }
        // Runs last, so for a screen without a category it overrides both branches above.
        if (this.categoryId.isNullOrEmpty()) {
            requestData.category_id = ""
            requestData.application_id = if (isSearchView) applicationId else ""
            requestData.published_guides = getRoleFlag()
            requestData.tour_url = sessionManager.tourUrl
        }

        return requestData
    }

    companion object {
        /**
         * A single Factory instance shared by every caller.
         */
        val factory: Factory = Factory()
    }

    private fun getRoleFlag(): String? {
        // Gives "1" only for the role "user", and null for any other role or a missing one. The
        // value fills the published_guides slot of the request.
        return if ("user" == sessionManager.user.role) "1" else null
    }

    override fun onTourListLoaded(tourList: List<TourPostTour>) {
        hideProgress()
        isLoading = false

        // Empty results on the first page (offset 0) show the empty state. On later pages, the
        // rows already loaded stay in place and only the load-more row is hidden.
        if (tourList.isEmpty() || searchText.trim().isEmpty()) {
            if (page < 1) showEmptyState(tourList)
            adapter.setLoadMoreVisible(false)
        } else {

            lastLoadTime = System.currentTimeMillis()
            this.tourList = tourList
            adapter.setItems(tourList)

            // Only a full page moves the offset forward and shows load-more. A short page leaves
            // the offset where it is.
            if (tourList.size >= pageSize) {
                page += pageSize
                adapter.setLoadMoreVisible(true)
            }
            updateResultVisibility()
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)
                ?.setEnabled(true)
        }
        // The search is logged whenever there is search text, even when no results came back, with
        // the adapter's current row count as the result count.
        if (searchText.length > 0) {
            sessionManager.applicationId?.let {
                logSearchEvent(it, adapter.getItemCount(), "", false)
            }
        }

    }

    override fun onError(message: String?) {
        // Clearing the flag lets the next load-more go through after a failure.
        isLoading = false
        hideProgress()
        showError(message)
    }

    override fun onNoResults() {
        // Shows the not-found message. It does not clear isLoading or hide the progress overlay.
        showEmptyState(ArrayList())
    }

    private fun updateResultVisibility() {
        val view = view ?: return
        // All three conditions are needed: an adapter, at least one row, and non-blank search
        // text.
        val hasResults =
            ::adapter.isInitialized && adapter.getItemCount() > 0 && searchText.trim()
                .isNotEmpty()

        if (hasResults) {
            view.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.visibility =
                View.VISIBLE
            view.findViewById<RecyclerView>(R.id.rv_guide_list)?.visibility = View.VISIBLE
            view.findViewById<AppCompatTextView>(R.id.tv_lbl_search)?.visibility = View.VISIBLE
            view.findViewById<CardView>(R.id.cv_search_result)?.visibility = View.VISIBLE
        }

        // The result views are only ever shown here, never hidden. The empty-state container is
        // always hidden.
        view.findViewById<ConstraintLayout>(R.id.cl_emptyContainer_rootView)?.visibility =
            View.GONE
    }

    /**
     * Hides the list and swipe container, shows the empty-state container with its icon, and hides
     * the result header and card.
     */
    private fun showEmptyState(tourList: List<TourPostTour>) {
        val view = view ?: return

        view.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.visibility =
            View.GONE
        view.findViewById<RecyclerView>(R.id.rv_guide_list)?.visibility = View.GONE
        view.findViewById<ConstraintLayout>(R.id.cl_emptyContainer_rootView)?.visibility =
            View.VISIBLE
        view.findViewById<AppCompatImageView>(R.id.iv_emptyContainer_icon)?.visibility =
            View.VISIBLE
        view.findViewById<AppCompatImageView>(R.id.iv_emptyContainer_icon)
            ?.setImageResource(R.drawable.ipsdk_ic_empty_guide)
        view.findViewById<AppCompatTextView>(R.id.tv_lbl_search)?.visibility = View.GONE
        view.findViewById<CardView>(R.id.cv_search_result)?.visibility = View.GONE

        showEmptyMessage(tourList)
    }


    private fun showEmptyMessage(tourList: List<TourPostTour>) {
        val view = view ?: return
        view.findViewById<ConstraintLayout>(R.id.cl_emptyContainer_rootView)?.visibility =
            View.VISIBLE
        view.findViewById<AppCompatTextView>(R.id.tv_emptyContainer_title)?.visibility =
            View.VISIBLE
        // The title always comes from the same not-found string, and the description is cleared.
        view.findViewById<AppCompatTextView>(R.id.tv_emptyContainer_title)?.text =
            context.resources.getString(R.string.ipsdk_search_guide_not_found)
        view.findViewById<AppCompatTextView>(R.id.tv_emptyContainer_description)?.text = ""
    }

    private fun showLoginScreen() {
        replaceFragment(
            R.id.container, LoginFragment(),
            LoginFragment::class.java.simpleName
        )
    }

    override fun onBackRequested() {
        if (isAdded) {
            requireActivity().supportFragmentManager.popBackStackImmediate()
        }
    }

    /**
     * A tap is logged only during a search, with the row count given by the adapter. The step list
     * then replaces this screen in R.id.container.
     */
    override fun onTourSelected(applicationId: String?, tour: TourPostTour, size: Int) {
        if (searchText.isNotEmpty() && applicationId != null) {
            logSearchEvent(applicationId, size, tour.tour_id.toString(), true)
        }
        replaceFragment(
            R.id.container, ICSDKStepListFragment.createDefault(
                tour.tour_id.toString(),
                tour.tour_title.toString(), publishStatus
            ),
            ICSDKStepListFragment::class.java.simpleName
        )
    }

    override fun onLoadMore() {
        // page grows only in steps of pageSize, so it is greater than 1 only after a full page has
        // loaded. That means load-more can never resend offset 0.
        if (page > 1) fetchGuides(searchText)
    }

    override fun onTourMenuClicked(position: Int, tour: TourPostTour) {
        val fragment = GuideBottomSheet
            .newInstance(context, position, tour, sessionManager.user)
        // Request code 1 is what onActivityResult checks to accept the bottom sheet's answer.
        fragment.setTargetFragment(this, 1)
        fragment.show(
            requireActivity().supportFragmentManager,
            GuideBottomSheet::class.java.simpleName
        )
    }

    /**
     * Puts its four values under the keys that onCreateView reads back. categoryPublishStatus
     * defaults to "1" when the caller leaves it out.
     */
    class Factory {
        fun createFragment(
            categoryId: String,
            title: String,
            isSearchView: Boolean,
            categoryPublishStatus: String? = "1"
        ): IPSDKSearchGuideFragment {
            val fragment = IPSDKSearchGuideFragment()
            val args = Bundle()
            args.putString("category_id", categoryId)
            args.putString("category_title", title)
            args.putBoolean("is_serch_view", isSearchView)
            args.putString("is_published", categoryPublishStatus)
            fragment.arguments = args
            return fragment
        }
    }


    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.ipsdk_action_apps)?.isVisible = false
        menu.findItem(R.id.ipsdk_action_logout)?.isVisible = false
        super.onPrepareOptionsMenu(menu)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The bottom sheet's "type" extra selects the action: 1 deletes, 2 toggles publishing, 3
        // opens the editor, and 4 unlocks.
        if (requestCode == 1 && resultCode == 1 && data != null) {
            val type = data.getIntExtra("type", -1)
            val tour = data.getParcelableExtra("tour") as TourPostTour

            when (type) {
                1 -> {
                    pendingEdit = false
                    deleteTour(tour)
                }

                2 -> {
                    pendingEdit = false
                    // An unpublished, locked guide is unlocked first with isPublishCall set to
                    // true, and onUnlockResult then publishes it. An unpublished, unlocked guide
                    // is published at once. A published guide needs the confirm dialog first.
                    if ("0" == tour.is_published) {
                        if ("1" == tour.is_locked) {
                            unlockTour(tour, true)
                        } else {
                            publishTour(tour)
                        }
                    } else {
                        confirmUnpublish(tour)
                    }
                }

                3 -> {
                    pendingEdit = true
                    openCreateGuide(tour, true)
                }

                4 -> {
                    pendingEdit = false
                    unlockTour(tour, false)
                }
            }
        }
    }

    private fun openCreateGuide(mTour: TourPostTour?, isFromEdit: Boolean) {
        replaceFragment(
            R.id.container,
            IPSDKCreateGuideFragment.factory.createFragment(mTour, isFromEdit),
            IPSDKCreateGuideFragment::class.java.simpleName
        )
    }

    private fun deleteTour(mTourPostTour: TourPostTour) {
        // Each of these actions shows the overlay, and the matching result callback hides it
        // again.
        showProgress()
        guideDeleteRepository.deleteTour(mTourPostTour, buildDeleteBody(mTourPostTour))
    }

    private fun publishTour(mTourPostTour: TourPostTour) {
        showProgress()
        guidePublishRepository.publishTour(mTourPostTour, buildPublishBody(mTourPostTour))
    }

    private fun unlockTour(mTourPostTour: TourPostTour, isPublishCall: Boolean) {
        showProgress()
        guideUnlockRepository.unlockTour(
            mTourPostTour, buildUnlockBody(mTourPostTour),
            isPublishCall
        )
    }

    private fun buildDeleteBody(tourPostTour: TourPostTour): TourDeleteBody {
        val body = TourDeleteBody()
        // The delete body takes the id as a string, while the publish and unlock bodies take
        // tour_id as it is.
        body.tour_id = tourPostTour.tour_id.toString()
        return body
    }

    private fun buildPublishBody(tourPostTour: TourPostTour): TourPublishBody {
        val body = TourPublishBody()
        body.tour_id = tourPostTour.tour_id
        return body
    }

    private fun buildUnlockBody(tourPostTour: TourPostTour): TourUnlockBody {
        val body = TourUnlockBody()
        body.tour_id = tourPostTour.tour_id
        return body
    }

    override fun onUnlockResult(
        tourUnlockApiResponse: TourUnlockApiResponse, tourPostTour: TourPostTour,
        isPublishCall: Boolean
    ) {
        hideProgress()

        // Toggles the local lock flag: "1" becomes "0", and any other value becomes "1".
        tourPostTour.is_locked = if ("1" == tourPostTour.is_locked) "0" else "1"
        adapter.updateTour(tourPostTour)

        if (isPublishCall) {
            // Continues the publish step that was waiting on the unlock. publishTour shows the
            // overlay again until onPublishResult runs.
            publishTour(tourPostTour)
        } else {
            showMessage(tourUnlockApiResponse.message!![0])
        }

        // This fragment's own receiver also handles the update_tour_unlock broadcast and sets
        // is_locked to "0" on the row again.
        broadcastUnlock(tourPostTour)
    }

    override fun onPushResponse(pushClientApiResponse: PushClientApiResponse) {
    }

    override fun onPublishResult(
        tourPublishApiResponse: TourPublishApiResponse,
        tourPostTour: TourPostTour
    ) {
        hideProgress()

        // The server call toggles the state, so the local value flips to match: "1" becomes "0",
        // and anything else becomes "1".
        val newIsPublishValue = if ("1" == tourPostTour.is_published) "0" else "1"
        showPublishToast(newIsPublishValue)
        tourPostTour.is_published = newIsPublishValue
        if (newIsPublishValue == "1") showPublishDialog(tourPostTour.tour_type, publishStatus)
        // Must come after is_published is flipped, so that the broadcasts carry the new value.
        broadcastPublishCount(tourPostTour)
        adapter.updateTour(tourPostTour)
    }

    override fun onTourDeleted(
        tourDeleteApiResponse: TourDeleteApiResponse,
        tourPostTour: TourPostTour
    ) {
        hideProgress()
        Toast.makeText(
            context,
            context.resources.getString(R.string.ipsdk_guide_deleted),
            Toast.LENGTH_SHORT
        ).show()
        // Removes the row here first, then tells the category list to do the same through
        // refresh_category_list with the tag "remove".
        adapter.removeTour(tourPostTour)

        broadcastRefreshRemove(tourPostTour)
    }

    override fun onSessionExpired() {
        // Calls the interface's own implementation by name, then clears the stored session and
        // adds a LoginFragment on top of the screen.
        super<SessionExpiryListener>.onSessionExpired()
        val userSession = AppSessionManager(requireContext())
        Toast.makeText(
            context,
            getString(R.string.ipsdk_session_expire),
            Toast.LENGTH_SHORT
        ).show()
        userSession.clearSession()
        addFragment(LoginFragment(), "LoginFragment")
    }

    private fun showPublishDialog(tourType: String, categoryPublishStatus: String?) {

        // A null category status skips the dialog; its OK button only closes it.
        if (categoryPublishStatus != null) {
            CommonUtil.showGuidePublishedDialog(
                context, getString(R.string.ipsdk_ok),
                null, tourType, categoryPublishStatus
            ) { _: DialogInterface?, _: Int -> }
        }
    }

    private fun showPublishToast(newIsPublishValue: String) {
        if (newIsPublishValue == "1") {
            Toast.makeText(
                context,
                context.resources.getString(R.string.ipsdk_guide_published),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                context,
                context.resources.getString(R.string.ipsdk_guide_unpublished),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun confirmUnpublish(tour: TourPostTour) {
        CommonUtil.showAlertDialog(
            context, "",
            getString(R.string.un_publish_guide_message),
            getString(R.string.unpublish),
            getString(R.string.ipsdk_cancel)
        ) { dialog: DialogInterface?, which: Int ->
            if (which == DialogInterface.BUTTON_POSITIVE) publishTour(tour)
        }
    }

    /**
     * Registered for four actions in onViewCreated, so it keeps rows in line with edits,
     * additions, unlocks and publish changes made on other screens.
     */
    private val tourUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "update_tour_unlock" -> {
                    val updatedUnlockTour: TourPostTour =
                        intent.getParcelableExtra("tour") as TourPostTour
                    // Forces the row to unlocked whatever value the sender put in the tour.
                    updatedUnlockTour.is_locked = "0"
                    adapter.updateTour(updatedUnlockTour)
                }

                "add_tour_list" -> {
                    val addTourList: TourPostTour =
                        intent.getParcelableExtra("tour_list_response") as TourPostTour
                    adapter.addTour(addTourList)
                    // Passes the new guide on to the category list through refresh_category_list
                    // with the tag "add".
                    broadcastRefreshAdd(addTourList)
                }

                "update_tour_list" -> {
                    val updatedTour: TourPostTour =
                        intent.getParcelableExtra("update_tour_data") as TourPostTour
                    adapter.updateTour(updatedTour)
                }

                "update_tour_publish" -> {
                    // Broadcasts sent by this screen itself carry "is_serch_view" and are ignored
                    if (!intent.hasExtra("is_serch_view")) {
                        val updatedTour: TourPostTour =
                            intent.getParcelableExtra("tour") as TourPostTour
                        adapter.updateTour(updatedTour)
                    }
                }

                else -> Toast.makeText(context, "Action Not Found", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Sends the search events gathered by logSearchEvent each time the view is torn down,
        // including when a replaceFragment navigates away.
        insightLogger.pushSearchInsights()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering happens here, not in onDestroyView, so broadcasts still reach the adapter
        // while the fragment waits on the back stack without a view.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(tourUpdateReceiver)
    }

    /**
     * Every refresh_category_list broadcast names the change in has_tour_tag and puts the tour
     * under tour_list_response.
     */
    private fun broadcastRefreshAdd(mTourPostTour: TourPostTour) {
        val onRefreshPost = Intent("refresh_category_list")
        onRefreshPost.putExtra("has_tour_tag", "add")
        onRefreshPost.putExtra("has_tour", "has_tour")
        onRefreshPost.putExtra("tour_list_response", mTourPostTour)
        AppUtil.sendLocalBroadcast(this.context, onRefreshPost)
    }

    private fun broadcastRefreshRemove(mTourPostTour: TourPostTour) {
        val onRefreshDelete = Intent("refresh_category_list")
        onRefreshDelete.putExtra("has_tour_tag", "remove")
        onRefreshDelete.putExtra("has_tour", "has_tour")
        onRefreshDelete.putExtra("tour_list_response", mTourPostTour)
        AppUtil.sendLocalBroadcast(this.context, onRefreshDelete)
    }

    private fun broadcastRefreshPublish(mTourPostTour: TourPostTour) {
        val onRefreshPublish = Intent("refresh_category_list")
        onRefreshPublish.putExtra("has_tour_tag", "publish")
        onRefreshPublish.putExtra("has_tour", "has_tour")
        onRefreshPublish.putExtra("tour_list_response", mTourPostTour)
        AppUtil.sendLocalBroadcast(this.context, onRefreshPublish)
    }

    private fun broadcastRefreshUnpublish(mTourPostTour: TourPostTour) {
        val onRefreshUnPublish = Intent("refresh_category_list")
        onRefreshUnPublish.putExtra("has_tour_tag", "unpublish")
        onRefreshUnPublish.putExtra("has_tour", "has_tour")
        onRefreshUnPublish.putExtra("tour_list_response", mTourPostTour)
        AppUtil.sendLocalBroadcast(this.context, onRefreshUnPublish)
    }

    private fun broadcastPublishNotify(mTourPostTour: TourPostTour) {
        val onPublish = Intent("update_tour_publish_notify")
        onPublish.putExtra("tour_is_published", mTourPostTour.is_published)
        AppUtil.sendLocalBroadcast(this.context, onPublish)
    }

    private fun broadcastUnlock(mTourPostTour: TourPostTour) {
        // This action is one this fragment also listens for, so it updates its own rows as well as
        // those of other screens.
        val onUnlock = Intent("update_tour_unlock")
        onUnlock.putExtra("tour", mTourPostTour)
        AppUtil.sendLocalBroadcast(this.context, onUnlock)
    }

    private fun broadcastPublishCount(mTourPostTour: TourPostTour) {
        // Sends two broadcasts. tour_published_count carries the new state and category id.
        // update_tour_publish carries the whole tour plus an is_serch_view marker, so this
        // fragment's own receiver skips it.
        val onPublishCount = Intent("tour_published_count")
        onPublishCount.putExtra("tour_is_published", mTourPostTour.is_published)
        onPublishCount.putExtra("category_id", mTourPostTour.category_id)
        AppUtil.sendLocalBroadcast(this.context, onPublishCount)
        val onUpdate = Intent("update_tour_publish")
        onUpdate.putExtra("tour_is_published", mTourPostTour.is_published)
        onUpdate.putExtra("tour", mTourPostTour)
        onUpdate.putExtra("is_serch_view", true)
        AppUtil.sendLocalBroadcast(this.context, onUpdate)
    }

    private fun logSearchEvent(
        applicationId: String,
        resultCount: Int,
        documentId: String,
        isClicked: Boolean
    ) {
        // Logs the field searchText, not a parameter, together with the result count as text, the
        // click flag and the user's key. The events are pushed in onDestroyView.
        lastSearchTime = System.currentTimeMillis()
        insightLogger.collectSearchEvent(
            searchText, resultCount.toString(),
            isClicked, sessionManager.user.userKey
        )
    }
}
