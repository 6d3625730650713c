/*
 * Shows one tour as two tabs, a video page and a slideshow page, filled from a tour preview
 * request. onCreateView binds the views, reads the CDN signature from the session and sets up the
 * action bar, then loadOrShowError shows either the retry layout or showLoadingState, which
 * prepares the tabs and pager and calls loadTour. The request runs on a new thread and delivers
 * its result on the main thread, where showVideoTour or showFallbackTour fills a fresh adapter.
 * Each tab's look is kept by rebuilding its custom view through removeTabView and createTabView
 * whenever the selected page or tab changes. The nullable view fields are set only in
 * onCreateView, and every later method dereferences them with !!, so none may run before it.
 */
package org.zenvenix.creator.feature.details.fragment

import android.annotation.TargetApi
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import org.zenvenix.creator.feature.details.activity.IPSDKGuideDetailActivity
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.restapi.model.TourApiResponse
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil
import org.zenvenix.creator.util.CreatorApplication
import org.zenvenix.creator.util.NonSwipeableViewPager

import GarroNia.OPEN_BRACE.AppUtil
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.CloudRestApi
import GarroNia.OPEN_BRACE.TabPagerAdapter

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The tour id and title are kept in the fragment arguments, so the system can recreate it.
 */
class IPSDKGuideDetailFragment() : BaseFragment() {
    /**
     * Read again on each access: requireArguments throws if no arguments are set, and !! throws if
     * the key is absent.
     */
    private val tourId: String get() = requireArguments().getString("tour_id")!!
    private val tourTitle: String get() = requireArguments().getString("tour_title")!!
    private var tabLayout: TabLayout? = null
    private var viewPager: NonSwipeableViewPager? = null
    private var apiService: CloudRestApi? = null
    private var progressBar: ProgressBar? = null
    private var pagerAdapter: TabPagerAdapter? = null
    /**
     * This array, selectedTabIcons and tabTitles are indexed by tab position, 0 for video and 1
     * for slideshow, so createTabView throws for any other position.
     */
    private val unselectedTabIcons = intArrayOf(
        org.zenvenix.creator.R.drawable.ipsdk_ic_video_ic,
        org.zenvenix.creator.R.drawable.ipsdk_ic_slideshow_ic
    )
    private val selectedTabIcons = intArrayOf(
        org.zenvenix.creator.R.drawable.ic_ipsdk_ic_video_selected,
        org.zenvenix.creator.R.drawable.ic_ipsdk_ic_slideshow_selected
    )
    private val tabTitles = intArrayOf(
        org.zenvenix.creator.R.string.video,
        org.zenvenix.creator.R.string.slidshow
    )
    /**
     * Null until onCreateView reads it from the session; it is appended to the video URL and
     * handed to each slideshow page.
     */
    private var cdnSignature: String? = null
    private var noInternetLayout: ConstraintLayout? = null
    private var retryButton: AppCompatButton? = null
    private var sessionManager: AppSessionManager? = null
    /**
     * Set to the hosting activity in onCreateView; the network check, tab inflation and drawable
     * lookups all use it.
     */
    var hostContext: Context? = null
    /**
     * The retry listener is set again on each call, and each press repeats the network check
     * through loadOrShowError.
     */
    private fun showNoInternetState() {
        tabLayout!!.visibility = View.GONE
        viewPager!!.visibility = View.GONE
        noInternetLayout!!.visibility = View.VISIBLE
        progressBar!!.visibility = View.GONE
        retryButton!!.setOnClickListener { v: View? -> loadOrShowError() }
    }

    private fun loadOrShowError() {
        // Only connectivity is checked here; a failed request later falls back to
        // showNoInternetState through loadTour's callbacks.
        if (!AppUtil.NetworkChecker.isNetworkAvailable(hostContext)) {
            showNoInternetState()
        } else {
            showLoadingState()
        }
    }

    /**
     * A new adapter is created on every call, so a retry starts with no pages and the previous
     * adapter is dropped.
     */
    private fun showLoadingState() {
        progressBar!!.visibility = View.VISIBLE
        noInternetLayout!!.visibility = View.GONE
        tabLayout!!.visibility = View.VISIBLE
        tabLayout!!.tabMode = TabLayout.MODE_FIXED
        viewPager!!.visibility = View.VISIBLE
        pagerAdapter = TabPagerAdapter(childFragmentManager)
        viewPager!!.setPagingEnabled(false)
        // With only two pages, a limit of 3 keeps both pages alive, so switching tabs does not
        // recreate either fragment.
        viewPager!!.offscreenPageLimit = 3
        tabLayout!!.setSelectedTabIndicatorColor(
            resources.getColor(
                org.zenvenix.creator.R.color.ilsdk_colorPrimary
            )
        )
        // The id is parsed and turned back into text in loadTour, so it must be a decimal integer:
        // "007" becomes 7 and is sent as "7", while "abc" throws NumberFormatException. The result
        // arrives on the main thread only after this method returns, so the listeners below are in
        // place before any page is set.
        loadTour(tourId.toInt())
        // Tab taps move the pager through this listener, and page changes redraw both tab icons
        // through the page listener below.
        tabLayout!!.addOnTabSelectedListener(createTabSelectedListener(viewPager!!))
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                updateTabIcons(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * The cast throws ClassCastException for any host that is not an AppCompatActivity, and !!
     * throws if the host has no support action bar.
     */
    private fun setupActionBar() {
        // The host is IPSDKHomeDialogActivity or IPSDKGuideDetailActivity.
        val host = requireActivity() as AppCompatActivity
        val actionBar = host.supportActionBar
        actionBar!!.show()
        actionBar.setTitle("")
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowTitleEnabled(true)
        if (host is IPSDKGuideDetailActivity) actionBar.title = tourTitle
        else (host as IPSDKHomeDialogActivity).setToolbarTitle(tourTitle)
        actionBar.setBackgroundDrawable(
            ContextCompat.getDrawable(
                hostContext!!,
                org.zenvenix.creator.R.color.white
            )
        )
        actionBar.setHomeAsUpIndicator(
            ContextCompat.getDrawable(
                hostContext!!,
                org.zenvenix.creator.R.drawable.ipsdk_ic_back_arrow
            )
        )
    }

    /**
     * The calls are chained with safe calls, so a null from getTourPreview means no request is
     * made. The subscription is not kept, so it is never unsubscribed.
     */
    private fun loadTour(tourId: Int) {
        if (apiService != null) {
            apiService!!.getTourPreview(tourId.toString())
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleSubscriber<TourApiResponse?>() {
                    override fun onSuccess(tourApiResponse: TourApiResponse?) {
                        // A server error arrives here as a response without a tour.
                        if (tourApiResponse?.data?.tour == null) return showNoInternetState()
                        // Because of the check above, the response is never null here, so hasVideo
                        // alone picks the branch.
                        if (tourApiResponse != null && hasVideo(tourApiResponse)) {
                            showVideoTour(tourApiResponse)
                        } else {
                            showFallbackTour(tourApiResponse)
                        }
                        // Only the exact string "1" counts as published; null or any other value
                        // blocks touches on the first child of the tab layout's first child, and
                        // the cast throws if that child is not a LinearLayout.
                        if (tourApiResponse!!.data?.tour?.is_published != "1") {
                            // Unpublished tours keep the video tab from reacting to touches
                            (tabLayout?.getChildAt(0) as LinearLayout).getChildAt(0).setOnTouchListener { _, _ -> true }
                        }
                    }

                    override fun onError(e: Throwable) {
                        // On error the retry state replaces the progress bar and empty pager.
                        if (CommonUtil.debugLogging) Log.e("Error", "Error : " + e.message)
                        showNoInternetState()
                    }
                })
        }
    }

    /**
     * Only the first media file is checked: an empty list gives false, and a null video on the
     * first item gives false even if a later item has one. Callers must have checked that data and
     * tour are non-null.
     */
    private fun hasVideo(response: TourApiResponse): Boolean {
        val media = response.data!!.tour!!.media_files
        return media.size > 0 && media[0].video != null
    }

    /**
     * Opens on the video tab. The URL is the raw video path followed by the signature, so
     * "clip.mp4" with "?s=x" gives "clip.mp4?s=x". If there is no raw video, the fragment is added
     * without configure being called. If no adapter exists, nothing changes and the progress bar
     * stays visible.
     */
    private fun showVideoTour(response: TourApiResponse) {
        tabLayout!!.visibility = View.VISIBLE
        viewPager!!.visibility = View.VISIBLE
        pagerAdapter?.let { adapter ->
            adapter.clearPages()
            val rawVideo = response.data?.tour?.media_files?.get(0)?.video
            val videoUrl = rawVideo?.plus(cdnSignature)
            val videoFragment = IPSDKVideoFragment.newInstance().apply {
                videoUrl?.let { configure(hostContext, response.data?.tour, it) }
            }
            adapter.addPage("", videoFragment)
            adapter.addPage("", IPSDKSlideshowFragment.create(response.data!!.tour!!.steps, cdnSignature, 0, null))
            viewPager?.adapter = adapter
            tabLayout?.setupWithViewPager(viewPager)
            progressBar?.visibility = View.GONE
            viewPager?.currentItem = 0
            updateTabIcons(0)
        }
    }

    /**
     * Used when the tour has no playable first video: the video page is configured with the
     * literal "no_url", and the pager opens on the slideshow tab instead.
     */
    private fun showFallbackTour(response: TourApiResponse?) {
        pagerAdapter!!.clearPages()
        tabLayout!!.visibility = View.VISIBLE
        viewPager!!.visibility = View.VISIBLE
        val videoFragment = IPSDKVideoFragment.newInstance()
        videoFragment.configure(hostContext, response!!.data!!.tour, "no_url")
        pagerAdapter?.addPage("", videoFragment)
        pagerAdapter?.addPage(
            "",
            IPSDKSlideshowFragment.create(response.data!!.tour!!.steps, cdnSignature, 0, null)
        )
        viewPager?.adapter = pagerAdapter
        tabLayout?.setupWithViewPager(viewPager)
        progressBar!!.visibility = View.GONE
        // Icons are drawn for tab 1 before the pager moves, and moving to page 1 fires
        // onPageSelected, which redraws them again.
        updateTabIcons(1)
        viewPager?.currentItem = 1
    }

    /**
     * Returns early while tab 0 does not exist, which is the case until setupWithViewPager has
     * created the tabs. For example, position 1 gives tab 0 the unselected video icon and tab 1
     * the selected slideshow icon in the primary colour.
     */
    private fun updateTabIcons(selectedPosition: Int) {
        // The old tab views are detached first, so each change shows one fresh view per tab. A page
        // restored while the adapter is set comes before the tabs, which are then set up after it.
        val videoTab = tabLayout!!.getTabAt(0) ?: return
        removeTabView(0)
        videoTab!!.customView = createTabView(0, null, selectedPosition == 0)
        val slideshowTab = tabLayout!!.getTabAt(1)
        removeTabView(1)
        slideshowTab!!.customView = createTabView(1, null, selectedPosition == 1)
    }

    /**
     * Selecting a tab moves the pager first, then rebuilds that tab's view with the selected look.
     * Unselecting rebuilds it with the plain look. Any exception in onTabSelected is swallowed, so
     * a failed rebuild leaves the old view in place.
     */
    private fun createTabSelectedListener(pager: ViewPager): TabLayout.OnTabSelectedListener {
        return object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                try {
                    if (tabLayout != null && tabLayout!!.tabCount > tab.position) {
                        pager.currentItem = tab.position
                        removeTabView(tab.position)
                        val tabAt = tabLayout!!.getTabAt(tab.position)
                        if (tabAt != null && tabLayout != null) {
                            // removeTabView has just detached this view, so its parent is null and
                            // createTabView inflates it without a root.
                            val currentView = tabAt.customView
                            if (currentView != null) {
                                tabAt.customView = createTabView(
                                    tab.position,
                                    currentView.parent as ViewGroup?,
                                    true
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                if (tabLayout != null && tabLayout!!.tabCount > tab.position) {
                    removeTabView(tab.position)
                    val tabAt = tabLayout!!.getTabAt(tab.position)
                    val currentView = tabAt?.customView
                    if (tabAt != null && currentView != null) {
                        tabAt.customView = createTabView(
                            tab.position,
                            currentView.parent as ViewGroup?,
                            false
                        )
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                // No action needed for reselection
            }
        }
    }

    /**
     * The order matters: hostContext and the signature are set before any tab or page is built,
     * and apiService must be set before loadOrShowError, because loadTour does nothing while it is
     * null.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        hostContext = activity
        sessionManager = AppSessionManager(activity)
        cdnSignature = sessionManager!!.getSession().cdnSignature
        val view: View =
            inflater.inflate(org.zenvenix.creator.R.layout.ipsdk__creator_showme_fragment, container, false)
        tabLayout = view.findViewById(org.zenvenix.creator.R.id.tab_layout)
        viewPager = view.findViewById(org.zenvenix.creator.R.id.masterViewPager)
        retryButton = view.findViewById(org.zenvenix.creator.R.id.bt_no_internet_retry)
        noInternetLayout = view.findViewById(org.zenvenix.creator.R.id.view_no_internet)
        progressBar = view.findViewById(org.zenvenix.creator.R.id.spinnerVideoDetails)
        apiService = CreatorApplication.getRestApi()
        setupActionBar()
        loadOrShowError()
        return view
    }

    /**
     * When parent is non-null, inflate attaches the layout to it and returns parent itself, so the
     * lookups search the whole parent. With null, the new layout is returned on its own. For
     * example, position 0 with isCurrentTab true shows the video title with the selected video
     * icon in the primary colour.
     */
    fun createTabView(position: Int, parent: ViewGroup?, isCurrentTab: Boolean): View {
        val view = LayoutInflater.from(hostContext).inflate(org.zenvenix.creator.R.layout.ipsdk_home_custom_tab, parent)
        val tab = view.findViewById<AppCompatTextView>(org.zenvenix.creator.R.id.tab_name)
        val icon = view.findViewById<AppCompatImageView>(org.zenvenix.creator.R.id.tab_icon)
        tab.setText(tabTitles[position])
        val resource = if (isCurrentTab) selectedTabIcons[position] else unselectedTabIcons[position]
        val drawable: Drawable = hostContext!!.resources.getDrawable(resource)
        val textColor = if (isCurrentTab) org.zenvenix.creator.R.color.ilsdk_colorPrimary else org.zenvenix.creator.R.color.ilsdk_primary_text_color
        tab.setTextColor(hostContext!!.resources.getColor(textColor))
        icon.setImageDrawable(drawable)
        return view
    }

    /**
     * A null position throws on !!. The custom view is only detached from its parent; the tab
     * still holds it as its customView.
     */
    fun removeTabView(position: Int?) {
        val tab = tabLayout!!.getTabAt(position!!)
        val tabView = tab?.customView
        val parent = tabView?.parent
        if (tab != null && tabView != null && parent != null) {
            (parent as ViewGroup).removeView(tabView)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The id must be a decimal integer string, because loadTour parses it with toInt.
     */
    constructor(tourId: String, tourTitle: String) : this() {
        arguments = Bundle().apply { putString("tour_id", tourId); putString("tour_title", tourTitle) }
    }
}
