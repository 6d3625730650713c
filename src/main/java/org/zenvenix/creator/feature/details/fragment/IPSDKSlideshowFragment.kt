/*
 * Shows a tour as a swipeable walkthrough: each step is a page in a ViewPager filled by
 * StepPagerAdapter, with a title, an "n/total" counter, back and next arrows and a thumbnail strip
 * that jumps to a step. Instances come from the companion factory, which packs the steps,
 * cdnSignature, start position and title into the argument bundle; the pager writes its current
 * index back into that bundle as the user moves. Visibility hints drive the side effects. Becoming
 * visible starts a timer and plays the step's audio; losing visibility stops audio, pauses the
 * current page and reports the elapsed time as an analytics event that is saved on the device and
 * pushed through CloudRestApi. The cdnSignature is appended to every step media URL, both audio
 * and thumbnails.
 */
package org.zenvenix.creator.feature.details.fragment

import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.CloudRestApi
import GarroNia.OPEN_BRACE.DeviceUtil
import GarroNia.OPEN_BRACE.ImageLoader
import GarroNia.OPEN_BRACE.ImageSlideshowFragment
import GarroNia.OPEN_BRACE.InsightAnalyticsManager
import GarroNia.OPEN_BRACE.MusicPlayer
import GarroNia.OPEN_BRACE.StepPagerAdapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil
import org.zenvenix.creator.util.CreatorApplication

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class IPSDKSlideshowFragment : BaseFragment() {
    private var viewPager: ViewPager? = null
    var slideshowAdapter: StepPagerAdapter? = null
    private var stepTitle: AppCompatTextView? = null
    private var toolbar: Toolbar? = null
    private var stepCount: AppCompatTextView? = null
    private var backButton: AppCompatImageView? = null
    private var nextButton: AppCompatImageView? = null
    private var sessionManager: AppSessionManager? = null
    private var apiService: CloudRestApi? = null
    private var context: Context? = null
    /**
     * startTime is set when the fragment becomes visible and stays 0 until then; endTime is set by
     * finishTiming.
     */
    var startTime: Long = 0
    var endTime: Long = 0
    private var activity: Activity? = null
    /**
     * Tracks whether a visible period is still open, so onDestroy reports it only if no hide
     * already did.
     */
    var isUserVisible = false
    private var audioPlayer: MusicPlayer? = null

    /**
     * These live in the fragment arguments, so each instance keeps its own and the system restores
     * them with the fragment.
     */
    private val tourSteps: List<TourSteps>? get() = arguments?.getParcelableArrayList("tourSteps")
    private val cdnSignature: String? get() = arguments?.getString("cdnSignature")
    private val slideShowUrl: String? get() = arguments?.getString("slideShowUrl")
    /**
     * Writing to the arguments keeps the last shown page across recreation. It throws if the
     * fragment has no arguments. For example, create(steps, sig, 2, t) opens on the third step.
     */
    private var currentPosition: Int
        get() = requireArguments().getInt("currentPosition")
        set(value) = requireArguments().putInt("currentPosition", value)
    private val title: String? get() = arguments?.getString("title")

    companion object {
        fun create(
            steps: List<TourSteps>?,
            cdnSignature: String?,
            position: Int,
            title: String?,
        ): IPSDKSlideshowFragment {
            return IPSDKSlideshowFragment().apply {
                arguments = Bundle().apply {
                    // The list is copied into an ArrayList because the bundle stores only that
                    // type; null steps are stored as null.
                    putParcelableArrayList("tourSteps", steps?.let { ArrayList(it) })
                    putString("cdnSignature", cdnSignature)
                    putInt("currentPosition", position)
                    putString("title", title)
                }
            }
        }

        /**
         * Sets only the URL, with no tourSteps or cdnSignature; onCreateView requires both to be
         * non-null.
         */
        fun createFromUrl(slideShowUrl: String?): IPSDKSlideshowFragment {
            return IPSDKSlideshowFragment().apply { arguments = Bundle().apply { putString("slideShowUrl", slideShowUrl) } }
        }
    }

    private fun setupToolbar() {
        // A null or empty title hides the whole toolbar, including its back arrow.
        val isTitlePresent = !title.isNullOrEmpty()
        toolbar!!.visibility = if (isTitlePresent) View.VISIBLE else View.GONE
        toolbar!!.navigationIcon = resources.getDrawable(R.drawable.ipsdk_ic_back_arrow)
        toolbar!!.findViewById<AppCompatTextView>(R.id.tv_toolbar_title).text = title
        toolbar!!.setNavigationOnClickListener { navigateBack() }
    }

    private fun navigateBack() {
        requireActivity().supportFragmentManager.popBackStackImmediate()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val rootView = inflater.inflate(R.layout.ipsdk_fragment_slideshow_sample, container, false)
        // The host activity is cached as both context and activity; the session manager, analytics
        // and audio player all use it.
        val hostActivity = getActivity()
        context = hostActivity
        this.activity = hostActivity
        sessionManager = AppSessionManager(hostActivity)
        apiService = CreatorApplication.getCloud()
        viewPager = rootView.findViewById(R.id.imageViewPager)
        stepTitle = rootView.findViewById(R.id.step_title)
        toolbar = rootView.findViewById(R.id.toolbar)
        val thumbnailStrip = rootView.findViewById<RecyclerView>(R.id.horizontal_recycler_view)
        stepCount = rootView.findViewById(R.id.step_current_count)
        backButton = rootView.findViewById(R.id.iv_stepDetail_backPage)
        nextButton = rootView.findViewById(R.id.iv_stepDetail_NextPage)

        slideshowAdapter = StepPagerAdapter(childFragmentManager, requireActivity(),  tourSteps!!, cdnSignature!!)
        // Setting the limit to the step count keeps every page alive instead of destroying far
        // pages on swipe, so instantiateItem later finds the page already built.
        viewPager?.offscreenPageLimit = tourSteps!!.size
        viewPager?.adapter = slideshowAdapter
        setupToolbar()
        // The header starts on the first step; after that the page change listener keeps it in
        // step with the pager.
        updateStepTitle(0)
        setupNavigationButtons()
        updateScreenUrl(0)
        viewPager?.currentItem = currentPosition
        audioPlayer = MusicPlayer.getInstanceFor(context)

        // With a title, audio starts at once; otherwise it waits until setUserVisibleHint reports
        // the fragment visible.
        if (!title.isNullOrEmpty()) {
            playStepAudio()
        }

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) {
                // onPageScrolled fires repeatedly during a drag, with position as the leftmost
                // page in view, so the header and the stored index follow the drag.
                updateStepTitle(position)
                updateScreenUrl(position)
                currentPosition = position
                updateButtonVisibility()
            }

            override fun onPageSelected(position: Int) {
                // onPageSelected records the target page as soon as it is chosen, before the
                // scroll settles.
                currentPosition = position
                updateButtonVisibility()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        val layoutManager = LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false)
        thumbnailStrip.setLayoutManager(layoutManager)
        thumbnailStrip.adapter = StepThumbnailAdapter()

        return rootView
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The flag is cleared first and is set again only on the visible branch.
        isUserVisible = false
        if (isVisibleToUser) {
            // This fragment is now visible to the user
            isUserVisible = true
            startTime = System.currentTimeMillis()
            playStepAudio()
        } else {
            // This fragment is no longer visible to the user
            audioPlayer?.stopAudio()

            // Pause the playback in the currently shown page
            if (slideshowAdapter != null && viewPager != null && tourSteps!!.size > 0) {
                // instantiateItem asks the adapter for the page at the current index, which is the
                // page on screen; only video and image slideshow pages are paused.
                val currentFragment = viewPager!!.adapter!!
                    .instantiateItem(viewPager!!, viewPager!!.currentItem) as Fragment
                if (currentFragment is IPSDKVideoFragment) {
                    currentFragment.pausePlayback()
                } else if (currentFragment is ImageSlideshowFragment) {
                    currentFragment.onPause()
                }
            }

            isUserVisible = false
            // Closes the visible period and reports its length.
            finishTiming()
        }
    }

    /**
     * Audio plays only when the current page is an ImageSlideshowFragment; the URL is that step's
     * step_audio followed by cdnSignature.
     */
    fun playStepAudio() {
        if (slideshowAdapter != null && viewPager != null && tourSteps!!.size > 0) {
            val currentFragment = viewPager!!.adapter!!
                .instantiateItem(viewPager!!, viewPager!!.currentItem) as Fragment

            if (currentFragment is ImageSlideshowFragment) {
                if (audioPlayer != null && viewPager != null && tourSteps != null && tourSteps!!.size > 0) {
                    audioPlayer!!.playAudio(tourSteps!![viewPager!!.currentItem]
                        .step_audio + cdnSignature)
                }
            }
        }
    }

    /**
     * Builds the event from the first step's tour_id and application_id with fixed type labels. It
     * saves the event locally when a context is cached, then pushes it when the body is non-null.
     * For example, start 1000 and end 6000 give a 5000 ms viewing interval.
     */
    private fun reportViewTime(startTime: Long, endTime: Long) {
        var insightAnalyticsBody: InsightAnalyticsPushClientBody? = null
        insightAnalyticsBody = InsightAnalyticsManager.getInstance()?.createGuidePushBody(
            sessionManager, activity,
            "ppt",
            tourSteps!![0].tour_id,
            tourSteps!![0].application_id,
            startTime,
            endTime, "mi_showme_play"
        )

        context?.let { DeviceUtil.saveAnalyticsPayload(it, insightAnalyticsBody) }

        if (insightAnalyticsBody != null) {
            pushAnalyticsEvent(insightAnalyticsBody)
        }
    }

    private fun pushAnalyticsEvent(insightAnalyticsBody: InsightAnalyticsPushClientBody?) {
        // The request runs on a new thread and its result arrives on the main thread; failures are
        // dropped without a retry.
        apiService!!.pushAnalytics(
            "https://v3-analytics.example/event/v1/push/",
            insightAnalyticsBody
        )
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())

            ?.subscribe(object : SingleSubscriber<PushClientApiResponse?>() {
                override fun onSuccess(pushClientApiResponse: PushClientApiResponse?) {
                    if (pushClientApiResponse?.status == "success") {
                        if (CommonUtil.debugLogging) {
                            val message = pushClientApiResponse!!.data!!.message!!
                        }
                    }
                }

                override fun onError(e: Throwable) {
                }
            })
    }

    private fun updateScreenUrl(position: Int) {
        if (tourSteps != null && tourSteps!!.size > 0) {
            val current = tourSteps!![position]
            val screenUrl = current.screen_url
        }
    }

    private fun updateStepTitle(position: Int) {
        if (tourSteps != null && tourSteps!!.size > 0) {
            val current = tourSteps!![position]
            current.step_title?.let {
                stepTitle!!.text = current.step_title
                // The counter is 1-based, so position 2 of 5 steps shows "3/5". Steps without a
                // step_title leave the previous title and count in place.
                stepCount!!.text = "${position + 1}" + "/" + tourSteps!!.size
            }
        }
    }

    private fun setupNavigationButtons() {
        backButton!!.setOnClickListener {
            // Back does nothing on the first page.
            if (currentPosition > 0) {
                viewPager!!.currentItem = currentPosition - 1
            }
        }

        nextButton!!.setOnClickListener {
            // currentPosition is never negative, so next always asks for the following page;
            // ViewPager clamps an index past the last page.
            if (currentPosition > -1) {
                viewPager!!.currentItem = currentPosition + 1
            }
        }
    }

    private fun updateButtonVisibility() {
        if (currentPosition == 0) {
            backButton!!.visibility = View.GONE
        } else {
            backButton!!.visibility = View.VISIBLE
        }

        // With 4 steps, position 3 hides next. A single-step tour hides both arrows.
        if (currentPosition == tourSteps!!.size - 1) {
            nextButton!!.visibility = View.GONE
        } else {
            nextButton!!.visibility = View.VISIBLE
        }
    }

    private fun finishTiming() {
        endTime = System.currentTimeMillis()
        // A zero startTime means the fragment never became visible, and a slideshow without steps
        // has no guide to report under, so there is nothing to report.
        if (startTime != 0L && endTime != 0L && !tourSteps.isNullOrEmpty()) {
            reportViewTime(startTime, endTime)
        }
    }

    /**
     * Stops audio, and closes the timing only if the fragment was still visible, because hiding
     * already reports and would otherwise be counted twice.
     */
    override fun onDestroy() {
        super.onDestroy()
        audioPlayer?.stopAudio()
        if (isUserVisible) {
            finishTiming()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The strip of step screens under the pager; tapping one opens that step.
     */
    private inner class StepThumbnailAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * An absent step list yields an empty strip.
         */
        override fun getItemCount(): Int = tourSteps?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.ipsdk_item_step_thumbnail, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The thumbnail URL is the step's screen_url followed by cdnSignature.
            ImageLoader.load(context, tourSteps!![position].screen_url + cdnSignature, holder.itemView as ImageView, null)
            // The click uses the position captured at bind time to move the pager to that step.
            holder.itemView.setOnClickListener { viewPager?.currentItem = position }
        }
    }
}
