/*
 * Shows one category's guides in pages of ten and lets roles other than "user" create, edit,
 * delete, publish, unpublish and unlock them. Pages come from GuideRepository through
 * onTourListLoaded, onNoResults or onError and are appended to IPSDKGuideListAdapter. The bottom
 * sheet's choice arrives in onActivityResult and goes to the delete, publish or unlock repository.
 * Their callbacks update the row and send local broadcasts. The page offset and isLoading gate
 * paging: reload restarts at offset 0, each full page advances the offset and arms the adapter's
 * load-more, and the adapter asks for the next page once.
 */
package org.zenvenix.creator.feature.guide.view

import GarroNia.OPEN_BRACE.AppUtil
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.SessionExpiryListener
import GarroNia.OPEN_BRACE.TourApiResultListener
import GarroNia.OPEN_BRACE.TourDeleteCallback
import GarroNia.OPEN_BRACE.TourListListener
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.guide.GuideDeleteRepository
import org.zenvenix.creator.feature.guide.GuidePublishRepository
import org.zenvenix.creator.feature.guide.GuideRepository
import org.zenvenix.creator.feature.guide.GuideUnlockRepository
import org.zenvenix.creator.feature.guide.guideBottomSheet.GuideBottomSheet
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.login.LoginFragment
import org.zenvenix.creator.feature.postGuide.view.IPSDKCreateGuideFragment
import org.zenvenix.creator.feature.postGuide.view.IPSDKCreateTooltipGuideFragment
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.restapi.model.GuideRequestData
import org.zenvenix.creator.restapi.model.TourDeleteApiResponse
import org.zenvenix.creator.restapi.model.TourDeleteBody
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourPublishApiResponse
import org.zenvenix.creator.restapi.model.TourPublishBody
import org.zenvenix.creator.restapi.model.TourUnlockApiResponse
import org.zenvenix.creator.restapi.model.TourUnlockBody
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil

/**
 * The guides of one category: the twin of IPSDKSearchGuideFragment without a search text, with the
 * same row actions and broadcasts, and the button that creates a guide in this category.
 */
class IPSDKGuideFragment : BaseFragment(), SessionExpiryListener,
    TourListListener, TourApiResultListener, TourDeleteCallback,
    IPSDKGuideListAdapter.GuideItemListener {

    companion object {
        /**
         * The keys written here must match those read back in onCreateView.
         */
        fun newInstance(categoryId: String, categoryTitle: String, isSearchView: Boolean, isPublished: String): IPSDKGuideFragment {
            val fragment = IPSDKGuideFragment()
            val args = Bundle()
            args.putString("category_id", categoryId)
            args.putString("category_title", categoryTitle)
            args.putBoolean("is_serch_view", isSearchView)
            args.putString("is_published", isPublished)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var mContext: Context
    private lateinit var adapter: IPSDKGuideListAdapter
    private lateinit var sessionManager: AppSessionManager
    private lateinit var guideRepository: GuideRepository
    private lateinit var guideUnlockRepository: GuideUnlockRepository
    private lateinit var guidePublishRepository: GuidePublishRepository
    private lateinit var guideDeleteRepository: GuideDeleteRepository

    private var categoryId: String? = null
    private var categoryTitle: String? = null
    /**
     * Falls back to "1" when the argument is absent. It is handed to the step list and used in
     * onPublishResult to decide whether the published dialog shows.
     */
    private var publishStatus: String? = "1"
    // Offset of the next page, grown by pageSize after each full page
    private var page = 0
    private val pageSize = 10
    /**
     * Set when a request starts and cleared by onTourListLoaded, onNoResults or onError. It blocks
     * a second paged request, but loadGuides still lets a page-0 request through.
     */
    private var isLoading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        categoryId = arguments?.getString("category_id")
        categoryTitle = arguments?.getString("category_title")
        // Bundle.getString with a default returns "1" both when the key is missing and when it
        // holds null.
        publishStatus = arguments?.getString("is_published", "1")
        return inflater.inflate(R.layout.ipsdk_guide_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The activity is the context for every repository, dialog and broadcast here, so it must
        // be set before the receiver is registered and before reload runs.
        mContext = requireActivity()
        sessionManager = AppSessionManager(mContext)
        guideRepository = GuideRepository(mContext)
        // Each repository reports back to this fragment, which implements all four callback
        // interfaces.
        guideRepository.setCallback(this)
        guideUnlockRepository = GuideUnlockRepository(mContext)
        guideUnlockRepository.setCallback(this)
        guidePublishRepository = GuidePublishRepository(mContext)
        guidePublishRepository.setCallback(this)
        guideDeleteRepository = GuideDeleteRepository(mContext)
        guideDeleteRepository.setCallback(this)

        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_guide_list)
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        adapter = IPSDKGuideListAdapter()
        // The adapter starts with an empty list. It is not in search mode, so rows do not add the
        // category title.
        adapter.setup(sessionManager, recyclerView, mContext, ArrayList(), false)
        adapter.setGuideItemListener(this)
        recyclerView.adapter = adapter

        view.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh).setOnRefreshListener {
            // The swipe spinner is stopped at once; the fragment's own progress bar shows the load
            // instead.
            view.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh).isRefreshing = false
            reload()
        }
        val addButton = view.findViewById<FloatingActionButton>(R.id.fab_add_guide)
        // The "user" role cannot create guides, so the add button is hidden for it.
        addButton.visibility = if (sessionManager.user.role == "user") View.GONE else View.VISIBLE
        addButton.setOnClickListener { chooseGuideType() }

        // Kept while on the back stack (so created guides still reach the category counts), and
        // dropped first so that a return from the step list does not register twice.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(tourUpdateReceiver)
        // One receiver serves all four actions; tourUpdateReceiver tells them apart by intent
        // action.
        listOf("add_tour_list", "update_tour_list", "update_tour_unlock", "update_tour_publish").forEach {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(tourUpdateReceiver, IntentFilter(it))
        }
        setupActionBar()
        reload()
    }

    /**
     * Coming back from another screen, the title and back arrow are applied again, because the
     * other screens change the shared action bar.
     */
    override fun onFragmentVisible() {
        super.onFragmentVisible()
        setupActionBar()
    }

    private fun setupActionBar() {
        val activity = activity as IPSDKHomeDialogActivity?
        val actionBar = activity?.supportActionBar
        actionBar?.show()
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.white))
        actionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(mContext, R.drawable.ipsdk_ic_back_arrow))
        activity?.setToolbarTitle(categoryTitle)
    }

    /**
     * Resetting the offset to 0 before fetching matters: loadGuides lets page 0 through even while
     * a request is in flight, so a pull-to-refresh always sends a new request onto the cleared
     * list.
     */
    private fun reload() {
        page = 0
        adapter.reset()
        loadGuides()
    }

    private fun loadGuides() {
        // When offline, only an alert shows, and isLoading and the list are left as they were.
        if (!AppUtil.isNetworkAvailable(mContext)) {
            CommonUtil.showOkAlert(mContext, getString(R.string.no_internet_message))
        } else if (!isLoading || page == 0) {
            isLoading = true
            showProgress(true)
            // The arguments are positional: page size 10, the current offset, the category id
            // (empty if missing), "1" only for the "user" role and null otherwise, and the app's
            // package name.
            guideRepository.fetchGuides(
                GuideRequestData(
                    sessionManager.user.organizationId, "", pageSize, page, "mobile", "",
                    categoryId.orEmpty(), if ("user" == sessionManager.user.role) "1" else null,
                    null, mContext.packageName
                )
            )
        }
    }

    private fun showProgress(show: Boolean) {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showEmptyState(empty: Boolean) {
        view?.findViewById<AppCompatTextView>(R.id.tv_no_guide_available)?.visibility =
            if (empty) View.VISIBLE else View.GONE
    }

    // A walkthrough, an onboarding tutorial or a smart tip, each created in this category
    private fun chooseGuideType() {
        // orEmpty lets the create screens open even when the category arguments are missing.
        val id = categoryId.orEmpty()
        val title = categoryTitle.orEmpty()
        val types = arrayOf(
            getString(R.string.ipsdk_workflow_guide),
            getString(R.string.icsdk_create_tutorial),
            getString(R.string.ipsdk_create_tooltip_guide)
        )
        AlertDialog.Builder(mContext)
            .setTitle(R.string.ipsdk_choose_guide_type)
            .setItems(types) { _, which ->
                val fragment = when (which) {
                    0 -> IPSDKCreateGuideFragment.newInstance(id, title)
                    1 -> IPSDKCreateGuideFragment.newInstance(id, title, "onboarding_tour")
                    else -> IPSDKCreateTooltipGuideFragment.newInstance(id, title)
                }
                replaceFragment(R.id.container, fragment, fragment.javaClass.simpleName)
            }
            .show()
    }

    /**
     * Rows are appended, not replaced. A page of ten or more moves the offset on by ten and arms
     * load-more: 10 rows take page from 0 to 10. A shorter page, say 4 rows, is taken as the last
     * one and leaves load-more off.
     */
    override fun onTourListLoaded(tourList: List<TourPostTour>) {
        isLoading = false
        showProgress(false)
        adapter.setItems(tourList)
        if (tourList.size >= pageSize) {
            page += pageSize
            adapter.setLoadMoreVisible(true)
        }
        showEmptyState(adapter.itemCount == 0)
    }

    /**
     * Rows already shown stay; the empty text shows only when the list holds nothing.
     */
    override fun onNoResults() {
        isLoading = false
        showProgress(false)
        showEmptyState(adapter.itemCount == 0)
    }

    override fun onError(message: String?) {
        isLoading = false
        showProgress(false)
        showError(message)
    }

    override fun onSessionExpired() {
        // super<SessionExpiryListener> calls the interface's own implementation by name before the
        // session is cleared and the login screen is added.
        super<SessionExpiryListener>.onSessionExpired()
        Toast.makeText(mContext, getString(R.string.ipsdk_session_expire), Toast.LENGTH_SHORT).show()
        sessionManager.clearSession()
        addFragment(LoginFragment(), "LoginFragment")
    }

    override fun onBackRequested() {
        // The isAdded check keeps requireActivity from throwing when the fragment is detached.
        if (isAdded) requireActivity().supportFragmentManager.popBackStackImmediate()
    }

    /**
     * Opens the step list for the tapped guide with its id, title and this category's publish
     * status.
     */
    override fun onTourSelected(applicationId: String?, tour: TourPostTour, size: Int) {
        replaceFragment(
            R.id.container,
            ICSDKStepListFragment.createDefault(tour.tour_id.toString(), tour.tour_title, publishStatus),
            ICSDKStepListFragment::class.java.simpleName
        )
    }

    override fun onLoadMore() {
        // page is 0 or a multiple of 10, so page > 1 holds only after at least one full page; a
        // load-more signal before that asks for nothing.
        if (page > 1) loadGuides()
    }

    override fun onTourMenuClicked(position: Int, tour: TourPostTour) {
        val sheet = GuideBottomSheet.newInstance(mContext, position, tour, sessionManager.user)
        // Request code 1 routes the sheet's answer back to onActivityResult, which checks for it.
        sheet.setTargetFragment(this, 1)
        sheet.show(requireActivity().supportFragmentManager, GuideBottomSheet::class.java.simpleName)
    }

    // The sheet's "type": 1 delete, 2 publish or unpublish, 3 edit, 4 unlock (as in the search screen)
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 1 with result code 1 and an intent is handled; anything else is ignored.
        if (requestCode != 1 || resultCode != 1 || data == null) return
        val tour = data.getParcelableExtra<TourPostTour>("tour") as TourPostTour
        // A missing "type" reads as -1, which matches no branch.
        when (data.getIntExtra("type", -1)) {
            1 -> {
                showProgress(true)
                guideDeleteRepository.deleteTour(tour, TourDeleteBody().apply { tour_id = tour.tour_id.toString() })
            }
            // The same publish call serves both directions, and onPublishResult flips the flag.
            // Publishing an unpublished guide runs at once, while unpublishing waits for the
            // positive button of a confirmation dialog.
            2 -> if ("0" == tour.is_published) {
                // A locked guide is unlocked first; onUnlockResult then publishes it.
                if ("1" == tour.is_locked) unlockTour(tour, true) else publishTour(tour)
            } else {
                CommonUtil.showAlertDialog(
                    mContext, "", getString(R.string.un_publish_guide_message),
                    getString(R.string.unpublish), getString(R.string.ipsdk_cancel)
                ) { _, which -> if (which == DialogInterface.BUTTON_POSITIVE) publishTour(tour) }
            }
            3 -> replaceFragment(
                R.id.container, IPSDKCreateGuideFragment.factory.createFragment(tour, true),
                IPSDKCreateGuideFragment::class.java.simpleName
            )
            // A plain unlock passes isPublishCall false, so onUnlockResult shows a toast instead
            // of publishing.
            4 -> unlockTour(tour, false)
        }
    }

    private fun publishTour(tour: TourPostTour) {
        showProgress(true)
        guidePublishRepository.publishTour(tour, TourPublishBody().apply { tour_id = tour.tour_id })
    }

    private fun unlockTour(tour: TourPostTour, isPublishCall: Boolean) {
        showProgress(true)
        // isPublishCall travels through the repository and comes back in onUnlockResult, where it
        // decides whether publishing follows.
        guideUnlockRepository.unlockTour(tour, TourUnlockBody().apply { tour_id = tour.tour_id }, isPublishCall)
    }

    override fun onUnlockResult(tourUnlockApiResponse: TourUnlockApiResponse, tourPostTour: TourPostTour, isPublishCall: Boolean) {
        showProgress(false)
        // The row is marked unlocked locally from the response rather than reloaded.
        tourPostTour.is_locked = "0"
        adapter.updateTour(tourPostTour)
        if (isPublishCall) publishTour(tourPostTour)
        else Toast.makeText(mContext, tourUnlockApiResponse.message[0], Toast.LENGTH_SHORT).show()
        // The other guide lists, and this fragment's own receiver, update the same row from this
        // broadcast.
        broadcast(Intent("update_tour_unlock").putExtra("tour", tourPostTour))
    }

    override fun onPublishResult(tourPublishApiResponse: TourPublishApiResponse, tourPostTour: TourPostTour) {
        showProgress(false)
        // The server call toggles the state, so the local flag is flipped to match: "0" becomes
        // "1" after publishing, and "1" becomes "0".
        tourPostTour.is_published = if ("1" == tourPostTour.is_published) "0" else "1"
        val published = tourPostTour.is_published == "1"
        Toast.makeText(
            mContext, getString(if (published) R.string.ipsdk_guide_published else R.string.ipsdk_guide_unpublished),
            Toast.LENGTH_SHORT
        ).show()
        // Copied into a local so the null check holds for the call below.
        val categoryStatus = publishStatus
        if (published && categoryStatus != null) {
            // The published dialog shows only when publishing, never when unpublishing, and its
            // button does nothing but close it.
            CommonUtil.showGuidePublishedDialog(
                mContext, getString(R.string.ipsdk_ok), null, tourPostTour.tour_type, categoryStatus
            ) { _: DialogInterface?, _: Int -> }
        }
        adapter.updateTour(tourPostTour)
        // Carries the new published flag and the category id so the category lists can adjust
        // their published counts.
        broadcast(
            Intent("tour_published_count").putExtra("tour_is_published", tourPostTour.is_published)
                .putExtra("category_id", tourPostTour.category_id)
        )
        broadcast(Intent("update_tour_publish").putExtra("tour", tourPostTour))
    }

    /**
     * The row goes by tour_id, the empty text is rechecked, and the category lists get a "remove"
     * count update.
     */
    override fun onTourDeleted(tourDeleteApiResponse: TourDeleteApiResponse, tourPostTour: TourPostTour) {
        showProgress(false)
        Toast.makeText(mContext, getString(R.string.ipsdk_guide_deleted), Toast.LENGTH_SHORT).show()
        adapter.removeTour(tourPostTour)
        showEmptyState(adapter.itemCount == 0)
        broadcastCategoryCount("remove", tourPostTour)
    }

    private fun broadcast(intent: Intent) = AppUtil.sendLocalBroadcast(mContext, intent)

    // The category lists keep their guide counts with these
    private fun broadcastCategoryCount(tag: String, tour: TourPostTour) = broadcast(
        Intent("refresh_category_list").putExtra("has_tour_tag", tag).putExtra("has_tour", "has_tour")
            .putExtra("tour_list_response", tour)
    )

    private val tourUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Rows changed on other screens are matched by tour_id in the adapter; a guide this list
        // does not hold is ignored by updateTour.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "add_tour_list" -> {
                    val tour = intent.getParcelableExtra<TourPostTour>("tour_list_response") as TourPostTour
                    // Only guides created in this category are added at the top, and the count
                    // broadcast is sent once the guide has joined this list.
                    if (tour.category_id == categoryId) {
                        adapter.addTour(tour)
                        showEmptyState(false)
                        broadcastCategoryCount("add", tour)
                    }
                }
                "update_tour_list" -> adapter.updateTour(intent.getParcelableExtra<TourPostTour>("update_tour_data") as TourPostTour)
                "update_tour_unlock" -> {
                    val tour = intent.getParcelableExtra<TourPostTour>("tour") as TourPostTour
                    // The received guide is forced to unlocked before it replaces the row.
                    tour.is_locked = "0"
                    adapter.updateTour(tour)
                }
                "update_tour_publish" -> adapter.updateTour(intent.getParcelableExtra<TourPostTour>("tour") as TourPostTour)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here, not when the view is destroyed, keeps the receiver alive while the
        // fragment waits on the back stack.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(tourUpdateReceiver)
    }
}
