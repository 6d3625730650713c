/*
 * Plays one video inside a paging container and reports each viewing span as an analytics event. A
 * host calls configure to store the video address and tour, and onCreateView binds the views and
 * shows an offline layout, a no-video layout or the player, which VideoPlayerFactory builds and
 * which stamps the start time. Visibility changes restart or end the span, and hiding pauses, then
 * builds, saves and pushes a report. The push runs on a new thread with results on the main
 * thread. appContext and sharedTour live in the companion, so every instance shares the latest
 * values.
 */
package org.zenvenix.creator.feature.details.fragment

import GarroNia.OPEN_BRACE.DeviceUtil
import GarroNia.OPEN_BRACE.AppUtil
import GarroNia.OPEN_BRACE.ProgressListener
import GarroNia.OPEN_BRACE.VideoPlayerFactory
import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.InsightAnalyticsManager

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CreatorApplication

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Player shown in a paging container: playback is paused and reported when the page is hidden, and
 * the player is released when the view or the fragment is destroyed.
 */
class IPSDKVideoFragment : Fragment(), View.OnClickListener, View.OnTouchListener {


    /**
     * The default "no_url" is the marker onCreateView compares against to show the no-video
     * layout; configure replaces it.
     */
    private var videoUrl: String = "no_url"
    private var textView: TextView? = null


    private var playerView: PlayerView? = null


    var mediaController: MediaController? = null


    private var progressBar: ProgressBar? = null


    private var exitButton: ImageView? = null


    private var noDataLayout: ConstraintLayout? = null


    private var widthUnused: Int = 0


    private var heightUnused: Int = 0


    /**
     * Zero means no span has started, so reportPlayback sends nothing; for example a start of 1000
     * and an end of 6000 reports a 5000 ms span.
     */
    private var playStartTime: Long = 0


    /**
     * Stamped by reportPlayback just before sending, so it is nonzero whenever a report goes out.
     */
    private var playEndTime: Long = 0


    private var sessionManager: AppSessionManager? = null


    private var apiService: ApiRepository? = null


    private var activity: Activity? = null


    /**
     * Only read and written through its accessors; the player is built from videoUrl instead.
     */
    private var mediaUrl: String? = null

    private var player: SimpleExoPlayer? = null

    /**
     * Stays -1 unless a caller sets it through setSavedPositionValue.
     */
    private var savedPosition = -1
    /**
     * Set true on the first ready callback and never reset here.
     */
    private var progressShown: Boolean = false
    /**
     * Whether the fragment is currently visible to the user.
     */
    var userVisible: Boolean = false


    /**
     * Call before the view is created, since onCreateView reads videoUrl once. sharedTour lives in
     * the companion, so this tour is shared by every instance and the last call wins.
     */
    fun configure(context: Context?, tour: TourPostTour?, videoURL: String) {
        sharedTour = tour
        this.videoUrl = videoURL
    }

    /**
     * The start time is stamped even when initPlayer finds an existing player, so the span
     * restarts at each call.
     */
    private fun showVideo(view: View) {
        this.playerView!!.visibility = View.VISIBLE
        this.noDataLayout!!.visibility = View.GONE
        initPlayer()
        playStartTime = System.currentTimeMillis()
    }

    /**
     * Leaves the spinner as it is; onCreateView hides it separately.
     */
    private fun showNoData() {
        this.playerView!!.visibility = View.GONE

        noDataLayout!!.visibility = View.VISIBLE
    }

    /**
     * Needs appContext and playerView bound by onCreateView, or the !! accesses throw; the null
     * check keeps repeated calls on one view from building a second player.
     */
    private fun initPlayer() {

        if (player == null) {
            player = VideoPlayerFactory.createPlayer(appContext!!, playerView!!)
            val videoUri = Uri.parse(videoUrl)
            // The spinner shows only while buffering and hides on ready, error (idle) or end.
            VideoPlayerFactory.initializePlayer(videoUri, appContext!!, player!!, object : ProgressListener {
                override fun onReady() {
                    progressBar!!.visibility = View.GONE
                    progressShown = true
                }

                override fun onIdle() {
                    progressBar!!.visibility = View.GONE
                }

                override fun onBuffering() {
                    progressBar!!.visibility = View.VISIBLE
                }

                override fun onEnded() {
                    progressBar!!.visibility = View.GONE
                }
            })

        }
    }


    /**
     * Nulling after release lets initPlayer build anew and makes a second call, such as onDestroy
     * after onDestroyView, do nothing.
     */
    private fun releasePlayer() {
        if (player != null) {
            player!!.release()
            player = null
        }
    }


    /**
     * Clearing playWhenReady pauses while keeping the player and its position, so playback can
     * resume.
     */
    private fun pausePlayer() {
        if (player != null) {
            player!!.playWhenReady = false
            player!!.playbackState
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.ipsdk_fragment_video_sample, container, false)
        // getActivity can return null if the fragment is not attached; the result also overwrites
        // the companion appContext used by every instance.
        val fragmentActivity = getActivity()
        appContext = fragmentActivity
        activity = fragmentActivity
        sessionManager = AppSessionManager(fragmentActivity)
        apiService = CreatorApplication.getApiRepository()
        playerView = rootView.findViewById(R.id.videoFullScreenPlayer)
        rootView.findViewById<View>(R.id.exo_prev).visibility = View.GONE
        rootView.findViewById<View>(R.id.exo_next).visibility = View.GONE
        noDataLayout = rootView.findViewById(R.id.view_no_data)
        progressBar = rootView.findViewById(R.id.spinnerVideoDetails)
        exitButton = rootView.findViewById(R.id.imageViewExit)
        exitButton?.setOnClickListener(View.OnClickListener { }
        )

        // Offline is checked first, so a configured address is ignored without network; no player
        // is built and playStartTime stays 0, so no span is reported.
        if (!AppUtil.isNetworkAvailable(appContext)) {
            showNoData()
            progressBar?.visibility=View.GONE
        }
        else if(videoUrl=="no_url"){
            // No video was configured for this fragment
            progressBar?.visibility=View.GONE
            // Unlike showNoData, the player view stays visible here alongside the no-data layout.
            noDataLayout?.visibility=View.VISIBLE
            playerView?.visibility=View.VISIBLE
        }
        else {
            showVideo(rootView)
        }
        return rootView
    }

     /**
      * These accessors let a host read or override the span times, media address and saved
      * position.
      */
     fun getPlayStartTimeValue(): Long {
        return playStartTime
    }

     fun setPlayStartTimeValue(playStartTimeValue: Long) {
        this.playStartTime = playStartTimeValue
    }

     fun getPlayEndTimeValue(): Long {
        return playEndTime
    }

     fun setPlayEndTimeValue(playEndTimeValue: Long) {
        this.playEndTime = playEndTimeValue
    }

     fun getMediaUrlValue(): String? {
        return mediaUrl
    }

     fun setMediaUrlValue(mediaUrlValue: String?) {
        this.mediaUrl = mediaUrlValue
    }

    fun getSavedPositionValue(): Int {
        return savedPosition
    }

     fun setSavedPositionValue(savedPositionValue: Int) {
        this.savedPosition = savedPositionValue
    }

    /**
     * Without a tour nothing is reported. Because playEndTime is always set just before the check,
     * the check in effect turns on playStartTime, which stays 0 when no player was ever shown.
     */
    private fun reportPlayback() {
        if (sharedTour != null) {
            playEndTime = System.currentTimeMillis()
            if (playStartTime != 0L && playEndTime != 0L) {
                sendAnalytics(playStartTime, playEndTime)
            }
        }
    }

    /**
     * The body is built only when the manager instance exists. It is saved whenever a context is
     * known, even if the body is null, and it is pushed only when it is not null.
     */
    private fun sendAnalytics(startTime: Long, endTime: Long) {
        var insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody? = null
        val analyticsManager = InsightAnalyticsManager.getInstance()
        if (analyticsManager != null) insightAnalyticsPushClientBody = analyticsManager.createGuidePushBody(
            sessionManager, activity, "video", sharedTour!!.tour_id.toString(), sharedTour!!.application_id, startTime, endTime, "mi_showme_play"
        )

        val context = appContext
        if (context != null)
            DeviceUtil.saveAnalyticsPayload(context, insightAnalyticsPushClientBody)
        if (insightAnalyticsPushClientBody != null)
            pushAnalytics(insightAnalyticsPushClientBody)
    }

    private fun pushAnalytics(insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody) {
        // Each ?. means a null result from pushAnalytics ends the chain without subscribing.
        apiService!!.pushAnalytics("https://v3-analytics.example/event/v1/push/", insightAnalyticsPushClientBody)
            ?.subscribeOn(
                Schedulers.newThread()
            )
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(PushResponseSubscriber())
    }

    /**
     * Pauses only; reporting is tied to the visibility hint and onDestroy, not to pausing.
     */
    override fun onPause() {
        super.onPause()
        pausePlayback()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Showing restarts the span of a built player. Hiding pauses first and then reports.
        // userVisible becomes false, so onDestroy does not report this session again.
        if (isVisibleToUser) {
            userVisible = true
            if (player != null) playStartTime = System.currentTimeMillis()
        } else {
            userVisible = false
            pausePlayback()
            reportPlayback()
        }
    }

    /**
     * Public so a host can pause from outside; like pausePlayer, it keeps the position so playback
     * can resume.
     */
    fun pausePlayback() {
        if (player != null) {
            player!!.playWhenReady = false
            player!!.playbackState
        }
    }

    override fun onClick(v: View) {
        // Method body is empty as we do not intentionally handle any click actions
    }

    /**
     * Returning true marks every touch as consumed on any view this listener is attached to.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Method body is empty as we do not intentionally handle any touch events
        return true
    }

    /**
     * The report is sent before release and only while visible, because hiding has already
     * reported its span.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(userVisible) reportPlayback()
        releasePlayer()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A new view builds its own player in initPlayer.
        releasePlayer()
    }

    /**
     * A success response counts only when its status equals "success"; other responses and errors
     * end silently.
     */
    class PushResponseSubscriber : SingleSubscriber<PushClientApiResponse?>() {
        override fun onSuccess(pushClientApiResponse: PushClientApiResponse?) {
            if (pushClientApiResponse != null && pushClientApiResponse.status == "success") {
                val data = pushClientApiResponse.data
                data!!.message!!
            }
        }

        override fun onError(e: Throwable) {
            // Push failures are ignored.
        }
    }

    companion object {

        /**
         * Takes no arguments, so configure must follow before the view is created.
         */
        fun newInstance(): IPSDKVideoFragment {
            return IPSDKVideoFragment()
        }


        /**
         * Overwritten by each instance's onCreateView and read by initPlayer and sendAnalytics of
         * all instances.
         */
        var appContext:Context? = null

        /**
         * Written by configure on any instance; reportPlayback skips reporting while it is null.
         */
        private var sharedTour: TourPostTour? = null
    }

}
