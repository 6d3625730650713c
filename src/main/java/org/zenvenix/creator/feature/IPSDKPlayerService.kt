/*
 * Runs a foreground service that plays a guided tour over the app's current screen, with steps of
 * four types: inline tooltips, message cards, image popups and video popups. Each start shows an
 * ongoing notification whose tap sends the stop extra back to this service, and registers a local
 * broadcast receiver; a play-guide broadcast loads the steps from StepsHolder into a ListIterator
 * that playNextStep walks, clearing overlays and dispatching on step_type. Steps that need a
 * certain activity or target view poll once a second on a shared Timer and show an alert after
 * more than ten ticks. Step timings gather in stepsDetailList and are pushed as analytics on
 * completion or abandonment, and the companion flag serviceRunning is checked at most stages and
 * cleared by stopPlayback.
 */
package org.zenvenix.creator.feature

import GarroNia.OPEN_BRACE.ActivityHolder
import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.DeviceUtil
import GarroNia.OPEN_BRACE.ImageLoader
import GarroNia.OPEN_BRACE.InsightAnalyticsManager
import GarroNia.OPEN_BRACE.MusicPlayer
import GarroNia.OPEN_BRACE.PlayerListener
import GarroNia.OPEN_BRACE.ProgressListener
import GarroNia.OPEN_BRACE.PushClientCallback
import GarroNia.OPEN_BRACE.StepsHolder
import GarroNia.OPEN_BRACE.VideoPlayerFactory

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.widget.NestedScrollView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import org.zenvenix.creator.R
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.restapi.model.InsightAnalyticsStepsDetail
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil
import org.zenvenix.creator.util.CreatorApplication
import org.zenvenix.creator.util.popuptooltip.Tooltip

import timber.log.Timber

/**
 * Implements PushClientCallback because analyticsRepository is handed this service and reports
 * push results through onSuccess and onError.
 */
class IPSDKPlayerService : Service(), PushClientCallback {

    /**
     * Created by loadSteps; its hasNext decides whether a step shows Next or Finish and whether
     * playNextStep ends the guide.
     */
    private var stepIterator: ListIterator<TourSteps>? = null
    /**
     * Tick counter shared by both polling tasks; reset to 0 when a step starts and when its target
     * is found, and more than 10 ticks ends polling with an error alert.
     */
    private var elapsedSeconds: Int = 0
    var activityHolder = ActivityHolder()
    /**
     * Null means no polling is active; cancelTimer sets it back to null, so callers create a fresh
     * Timer before scheduling.
     */
    private var timer: Timer? = null
    private val notificationId = 1001
    /**
     * Used directly as the channel id below Android O, where notification channels do not exist.
     */
    private val notificationChannelId = "player_service_channel"
    private val notificationChannelName = "Player running"

    private lateinit var sessionManager: AppSessionManager
    private lateinit var user: User
    private lateinit var analyticsRepository: InsightAnalyticsForGuidePlayRepository

    /**
     * One entry per recorded step, in play order; sendAnalytics takes the first entry's start and
     * the last entry's end as the tour's times.
     */
    private var stepsDetailList = ArrayList<InsightAnalyticsStepsDetail>()

    /**
     * Holds the entry most recently built by recordStepDetail.
     */
    private lateinit var currentStepDetail: InsightAnalyticsStepsDetail

    /**
     * Wall-clock milliseconds; set when the service starts, then replaced by the first recorded
     * step's start time in sendAnalytics.
     */
    private var tourStartTime: Long = 0L
    private var tourEndTime: Long = 0L
    private var playStartTime: Long = 0
    /**
     * Set when a step is shown; recordStepDetail pairs it with the current time to form the step's
     * interval.
     */
    private var stepStartTime: Long = 0
    private var stepEndTime: Long = 0

    private lateinit var tourSteps: List<TourSteps>
    /**
     * Assigned nextIndex() right after next(), so it is the 1-based position of the step on
     * screen: the first step gives 1, the last of five gives 5.
     */
    private var currentStepIndex: Int? = 0

    private lateinit var appClientId: String
    private lateinit var clientSecret: String
    /**
     * reportStepAbandoned sends nothing while this is true.
     */
    private var guideCompleted = false

    /**
     * Started, not bound: binding returns no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Non-null while an auto-advance is pending, so cancelAutoAdvance can remove it.
     */
    private var handler: Handler? = null

    /**
     * loadStepImage only proceeds while this is below 1; playImageStep resets it to 0 before each
     * load.
     */
    private var imageRetryCount = 0


    /**
     * Posted by scheduleStepHide after a message step's delay; clears the handler and moves on as
     * if Next were tapped.
     */
    private val hideStepRunnable = Runnable {
        handler = null
        playNextStep()
    }

    /**
     * Only clears the handler reference; it advances nothing.
     */
    private val clearHandlerRunnable = Runnable {
        handler = null
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(notificationManager: NotificationManager): String {
        val channel = NotificationChannel(notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_HIGH)
        channel.importance = NotificationManager.IMPORTANCE_HIGH
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        notificationManager.createNotificationChannel(channel)
        return notificationChannelId

    }

    override fun onCreate() {
        super.onCreate()
        // Kept so MusicPlayer can be reached when no activity is held.
        appContext = this
    }

    /**
     * Two paths: the stop extra tears the service down, any other intent (including the null
     * intent a sticky restart delivers) sets up playback.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // reportStepAbandoned runs before stopPlayback because it requires serviceRunning to be
        // true, and stopPlayback clears it; cancelling the timer first keeps a poll tick from
        // showing a step mid-teardown.
        if (intent != null && intent.hasExtra(Constants.stopServiceAction)) {
            cancelTimer()
            reportStepAbandoned()
            stopPlayback()
            stopSelf()
        } else {
            // Play-guide broadcasts trigger loadSteps; the receiver tells events apart by the
            // event_event extra, not by action.
            val intentfilter = IntentFilter("event_play_inline_guide")
            LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, intentfilter)

            // Set before any step plays, since playNextStep and the polling tasks stop playback
            // when it is false.
            serviceRunning = true
            // Session values are read once per start and reused by analytics calls for the life of
            // the service.
            sessionManager = AppSessionManager(this.applicationContext)
            user = sessionManager.user
            appClientId = sessionManager.appClientId
            clientSecret = sessionManager.appClientSecret
            analyticsRepository = InsightAnalyticsForGuidePlayRepository(this)
            analyticsRepository.setInsightAnalyticsForGuidePlayResponseInterface(this)
            tourStartTime = System.currentTimeMillis()

            // The extra value and the request code 1011 route the notification tap back into the
            // stop branch of this method.
            val stopIntent = Intent(this, IPSDKPlayerService::class.java)
            stopIntent.putExtra(Constants.stopServiceAction, 1011)
            val stopPending = PendingIntent.getService(this, 1011, stopIntent, PendingIntent.FLAG_IMMUTABLE)

            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels only exist from Android O; older versions take the id without creating
            // anything.
            val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(manager)
            } else {
                notificationChannelId
            }

            // Ongoing, so it cannot be swiped away; tapping it fires stopPending, which is the
            // user's way to end the guide from the shade.
            val notification = NotificationCompat.Builder(this, channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ipsdk_ic_sdk_launcher)
                    .setContentText(getString(R.string.tap_to_stop))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setContentIntent(stopPending)
                    .build()

            // Promotes the service to foreground with the notification built above.
            startForeground(notificationId, notification)
            // The same receiver also listens for app visibility changes.
            val intentFilter = IntentFilter(Constants.appStatusEvent)
            LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, intentFilter)
        }
        // Asks the system to recreate the service after it is killed; the recreated start has a
        // null intent and takes the setup branch.
        return START_STICKY
    }

    var exoPlayer: SimpleExoPlayer? = null

    /**
     * Handles two events: play-guide reloads the steps, and an app-status event reporting the app
     * hidden stops narration and pauses any video.
     */
    private val eventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("event_event") == "event_play_inline_guide") {
                // Each play-guide broadcast replaces the iterator, restarting the tour from its
                // first step.
                loadSteps(StepsHolder.steps)
            } else if (intent.getStringExtra("event_event") == Constants.appStatusEvent && !intent.getBooleanExtra(Constants.isAppVisibleKey, false)) {
                try {
                    val musicPlayer = MusicPlayer.getInstanceFor(appContext)
                    musicPlayer?.stopAudio()
                    if (exoPlayer != null)
                        pausePlayer()
                } catch (e: Exception) {
                    // Failures while stopping media are only logged, and only when debug logging
                    // is on.
                    if (CommonUtil.DEBUG_LOGGING) Timber.d("Exception caught while media player stopping ${e.message}")
                }
            }
        }
    }


    /**
     * tourSteps keeps the full list because step counters and the completion check need its size.
     */
    private fun loadSteps(listItems: List<TourSteps>) {
        stepIterator = listItems.listIterator()
        tourSteps = listItems
        playNextStep()
    }


    /**
     * Removes the previous step's overlays and hides the highlight before choosing the next step,
     * so at most one step is on screen.
     */
    private fun playNextStep() {
        removeOverlays()
        if (!serviceRunning) {
            stopPlayback()
            return
        }
        hideHighlight()
        if (stepIterator?.hasNext() == true) {
            val step = stepIterator?.next()
            // e.g. with 4 steps, taking the fourth step sets currentStepIndex to 4, which
            // reportGuideCompletion compares against the list size.
            currentStepIndex = stepIterator?.nextIndex()
            if (step != null) {
                playStep(step)
            }
        } else {
            // List exhausted: completion analytics are sent in this same call, before the toast.
            stopSelf()
            reportGuideCompletion()
            Toast.makeText(applicationContext, getString(R.string.finish_guide), Toast.LENGTH_SHORT).show()
        }
    }

    private var currentStep: TourSteps? = null
    /**
     * Inline steps wait 2000 ms so the activity can finish laying out before the target view is
     * searched; a step_type matching none of the four cases shows nothing and does not advance.
     */
    private fun playStep(tourSteps: TourSteps) {
        this.currentStep = tourSteps
        val stepType = tourSteps.step_type
        when (stepType) {
            "inline" -> {
                Handler(Looper.getMainLooper()).postDelayed({
                    playInlineStep(tourSteps)
                }, 2000)
            }

            "message" -> {
                playMessageStep(tourSteps)
            }
            "image" -> {
                playImageStep(tourSteps)
            }
            "video" -> {
                playVideoStep(tourSteps)
            }
        }
    }

    /**
     * Shows the card right away if the held activity's class name matches the step's
     * activityClassName; otherwise polls until it does. With no activity held, nothing is shown.
     */
    private fun playMessageStep(tourSteps: TourSteps) {
        val eventData = toEventData(tourSteps)
        elapsedSeconds = 0
        cancelTimer()
        if (eventData != null) {
            val activity = activityHolder.activity
            if (activity != null) {
                if (eventData.activityClassName == activity.javaClass.name) {
                    showMessageStep(eventData)
                } else {
                    // cancelTimer above always leaves timer null, so a new Timer is created before
                    // polling.
                    if (timer == null) {
                        timer = Timer()
                    }
                    scheduleActivityCheck(eventData)
                }
            }
        }
    }

    /**
     * Builds the message card, but adds it to the content root only once narration is prepared or
     * fails, so the card and audio appear together.
     */
    private fun showMessageStep(eventData: EventData) {
        val root = activityHolder.decorView().findViewById<ViewGroup>(android.R.id.content)
        val view = activityHolder.inflateMessageStep(activityHolder.activity!!)
        val tvMessageTitle = view?.findViewById<AppCompatTextView>(R.id.tvMessageTitle)
        val tvMessageDescription = view?.findViewById<AppCompatTextView>(R.id.tvMessageDescription)
        val ivMessageClose = view?.findViewById<AppCompatImageView>(R.id.messageStepcloseIcon)
        val btNext = view?.findViewById<AppCompatButton>(R.id.btMessageNextStep)
        val messageStepLayout = view?.findViewById<LinearLayout>(R.id.messageStepLayout)
        val messageStepViewContainer = view?.findViewById<LinearLayout>(R.id.messageStepViewContainer)
        val clStepImageContainer = view?.findViewById<ConstraintLayout>(R.id.cl_messageStep_imageContainer)
        val ivMessageImage = view?.findViewById<AppCompatImageView>(R.id.ivMessageImage)
        val tvStepNumber = view?.findViewById<AppCompatTextView>(R.id.btMessageStepNo)
        val progress = view?.findViewById<ProgressBar>(R.id.progressBar_message_image)
        ivMessageClose?.visibility = View.VISIBLE
        btNext?.isAllCaps = false

        // The inner container fills its parent with weight 1, leaving setMessagePosition to place
        // the card vertically.
        val constraintParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
        constraintParams.weight = 1f
        messageStepViewContainer?.setLayoutParams(constraintParams)

        messageStepLayout?.let {
            // A step without message_position is placed at the top.
            val messagePosition = eventData.message_position ?: "top"
            setMessagePosition(messagePosition, it)
        }

        btNext?.visibility = View.VISIBLE
        // The iterator has already moved past this step, so hasNext tells whether this is the last
        // one and the button reads Finish.
        if (stepIterator?.hasNext() == true) {
            btNext?.text = getString(R.string.ipsdk_bt_next)
        } else {
            btNext?.text = getString(R.string.ipsdk_finish_step)
        }
        tvMessageTitle?.text = eventData.stepTitle
        tvMessageDescription?.text = eventData.stepDescription
        ivMessageClose?.setImageResource(R.drawable.ipsdk_ic_close_icon)
        btNext?.setOnClickListener { _ ->
            playNextStep()
        }

        tvStepNumber?.let {
            // e.g. step_order "2" in a 5-step tour gives "2/5 " followed by the suffix string; a
            // null step_order leaves the text null.
            val stepOrderText = eventData.step_order?.let { formatStepCounter(it, tourSteps.size) }
            it.text = stepOrderText
        }

        if (!eventData.image_message_step.isNullOrEmpty()) {
            clStepImageContainer?.visibility = View.VISIBLE
            ivMessageImage?.visibility = View.VISIBLE
            // The user's cdnSignature is appended to the stored image path before loading.
            val cdnSignature = eventData.image_message_step + sessionManager.user.cdnSignature
            loadImageInto(cdnSignature, ivMessageImage, progress)

        }

        // Close ends the guide and stops the service
        ivMessageClose?.setOnClickListener {
            exitGuide()
            removeOverlays()
            stopSelf()
        }

        // A clickable container consumes taps on the card area instead of letting them reach the
        // activity behind.
        messageStepViewContainer?.isClickable = true

        // Start times for this step; recordStepDetail later uses stepStartTime as the interval
        // start.
        playStartTime = System.currentTimeMillis()
        stepStartTime = System.currentTimeMillis()

        // With an auto-advance delay the user gets no Next or Close; the step only ends when the
        // delay fires.
        if (eventData.delay > 0) {
            ivMessageClose?.visibility = View.GONE
            btNext?.visibility = View.GONE
        }

        val musicPlayer = MusicPlayer.getInstanceFor(activityHolder.activity)
        // onPrepared shows the card and records the step, onCompletion starts the auto-advance,
        // and onError does both so a step with failing audio still shows and advances. The
        // recorded end time is the moment the card appears.
        musicPlayer?.playAudioWithListener(eventData.audioUrl, object : PlayerListener {
            override fun onPrepared(mediaPlayer: MediaPlayer?) {
                root?.addView(view)
                startStepTracking(eventData)
            }

            override fun onCompletion(mediaPlayer: MediaPlayer?) {
                scheduleStepHide(eventData.delay, ivMessageClose, btNext)
            }

            override fun onError() {
                root?.addView(view)
                startStepTracking(eventData)
                scheduleStepHide(eventData.delay, ivMessageClose, btNext)
            }
        })
    }

    /**
     * Shows the spinner, then posts the load to the main looper; the spinner is hidden only in
     * onLoaded.
     */
    private fun loadImageInto(
            imagePath: String,
            imageView: AppCompatImageView?,
            progressBar: ProgressBar?
    ) {
        if (imageView != null) {
            progressBar?.visibility = View.VISIBLE
            Handler(Looper.getMainLooper()).post {
                ImageLoader.load(applicationContext, imagePath, imageView, object : ImageLoader.ImageLoadCallback {
                    override fun onLoaded(bitmap: Bitmap) {
                        progressBar?.visibility = View.GONE
                    }
                })
            }
        }
    }

    /**
     * Loads the popup image and, once loaded, applies it and starts narration only if a popup with
     * stepPopupViewId is still in the content root, so a step the user already left gets no image
     * or audio.
     */
    private fun loadStepImage(audioName: String, imagePath: String, ivImageStepPlayer: AppCompatImageView?, progress: ProgressBar) {
        ivImageStepPlayer?.let {
            if (imageRetryCount < 1) {
                progress.visibility = View.VISIBLE
                val callback = object : ImageLoader.ImageLoadCallback {
                    override fun onLoaded(bitmap: Bitmap) {
                        progress.visibility = View.GONE

                        val root = activityHolder.decorView()?.findViewById<ViewGroup>(android.R.id.content)
                        // image step popup
                        val popupView = root?.findViewById<View>(Constants.stepPopupViewId)

                        if (popupView != null) {
                            ivImageStepPlayer.setImageBitmap(bitmap)
                            val musicPlayer = MusicPlayer.getInstanceFor(activityHolder.activity)
                            musicPlayer?.playAudio(audioName)
                        }

                    }
                }
                Handler(Looper.getMainLooper()).post {
                    ImageLoader.load(applicationContext, imagePath, ivImageStepPlayer, callback)
                }
            }
        }
    }


    /**
     * Sizes the popup to 85% of the screen width and 85% of the height minus the action bar,
     * centred. For a 1080 by 2340 screen with a 168 px action bar: 1080 - 162 = 918 wide, 2340 -
     * 351 - 168 = 1821 high, using integer division.
     */
    private fun playImageStep(tourSteps: TourSteps) {
        val root = activityHolder.decorView().findViewById<ViewGroup>(android.R.id.content)
        val view = activityHolder.inflateImageStep(activityHolder.activity!!)
        val cvImageStepPlayer = view?.findViewById<CardView>(R.id.cv_imageStepPlayer_container)
        val ivImageStepPlayer = view?.findViewById<AppCompatImageView>(R.id.iv_imageStepPlayer_imageView)
        val btImageStepPlayerNext = view?.findViewById<AppCompatButton>(R.id.btn_imageStepPlayer_next)
        val progress = view?.findViewById<ProgressBar>(R.id.progress_bar)
        val tvImageStepPlayerPageNo = view?.findViewById<AppCompatTextView>(R.id.tv_imageStepPlayer_imageStepNo)
        val ivImageStepPlayerClose = view?.findViewById<AppCompatImageView>(R.id.iv_imageStepPlayer_close)

        btImageStepPlayerNext?.isAllCaps = false
        btImageStepPlayerNext?.visibility = View.VISIBLE
        if (stepIterator?.hasNext() == true) {
            btImageStepPlayerNext?.text = getString(R.string.ipsdk_bt_next)
        } else {
            btImageStepPlayerNext?.text = getString(R.string.ipsdk_finish_step)
        }
        val activity = activityHolder.activity
        activity?.let {
            val screenWidth = CommonUtil.getScreenWidth(activity)
            val screenHeight = CommonUtil.getScreenHeight(activity)
            val layoutWidth = (screenWidth - (screenWidth * 15 / 100))
            val layoutHeight = ((screenHeight - (screenHeight * 15 / 100)) - CommonUtil.getActionBarSize(activity))

            val layoutParams = FrameLayout.LayoutParams(layoutWidth, layoutHeight).apply {
                gravity = Gravity.CENTER
            }

            view?.layoutParams = layoutParams
        }
        root?.addView(view)

        tvImageStepPlayerPageNo?.let {
            val stepOrderText = tourSteps.step_order?.let { formatStepCounter(it, this.tourSteps.size) }
            it.text = stepOrderText
        }

        btImageStepPlayerNext?.setOnClickListener { v ->
            playNextStep()
        }

        // Starts this step's interval before recording it below, so the recorded duration covers
        // only setup time.
        stepStartTime = System.currentTimeMillis()
        if (!tourSteps.image_url.isNullOrEmpty()) {
            view?.visibility = View.VISIBLE

            val audioName = tourSteps.step_id
            val imageName = tourSteps.step_title
            val pageNo = tourSteps.step_order
            // The step is recorded only when its id, title and order are all present;
            // recordStepDetail takes them as audio name, image name and page number.
            if (audioName != null && imageName != null && pageNo != null) {
                recordStepDetail(audioName, imageName, pageNo)
            }

            progress?.let {
                it.visibility = View.VISIBLE
                imageRetryCount = 0
                // Narration path is step_audio and image path is screen_url, each with the user's
                // cdnSignature appended.
                loadStepImage(tourSteps.step_audio + sessionManager.user.cdnSignature, tourSteps.screen_url + sessionManager.user.cdnSignature, ivImageStepPlayer, it)
            }
        }

        ivImageStepPlayerClose?.setOnClickListener { v ->
            exitGuide()
            removeOverlays()
            stopSelf()
        }

        playStartTime = System.currentTimeMillis()
    }

    /**
     * Same sizing as the image popup; the step is recorded only when Next is tapped, so its
     * interval runs until the user leaves the video.
     */
    private fun playVideoStep(tourSteps: TourSteps) {
        val root = activityHolder.decorView().findViewById<ViewGroup>(android.R.id.content)
        val view = activityHolder.inflateVideoStep(activityHolder.activity!!)
        val videoPlayer = view?.findViewById<PlayerView>(R.id.epv_video_step_player)
        val btVideoStepPlayerNext = view?.findViewById<AppCompatButton>(R.id.btn_imageStepPlayer_next)
        val progress = view?.findViewById<ProgressBar>(R.id.progress_bar)
        val tvImageStepPlayerPageNo = view?.findViewById<AppCompatTextView>(R.id.tv_imageStepPlayer_imageStepNo)
        val ivVideoStepPlayerClose = view?.findViewById<AppCompatImageView>(R.id.iv_videoStepPlayer_close)

        btVideoStepPlayerNext?.isAllCaps = false

        btVideoStepPlayerNext?.visibility = View.VISIBLE
        if (stepIterator?.hasNext() == true) {
            btVideoStepPlayerNext?.text = getString(R.string.ipsdk_bt_next)
        } else {
            btVideoStepPlayerNext?.text = getString(R.string.ipsdk_finish_step)
        }

        val activity = activityHolder.activity
        activity?.let {
            val screenWidth = CommonUtil.getScreenWidth(activity)
            val screenHeight = CommonUtil.getScreenHeight(activity)
            val layoutWidth = (screenWidth - (screenWidth * 15 / 100))
            val layoutHeight = ((screenHeight - (screenHeight * 15 / 100)) - CommonUtil.getActionBarSize(activity))

            val layoutParams = FrameLayout.LayoutParams(layoutWidth, layoutHeight).apply {
                gravity = Gravity.CENTER
            }

            view?.layoutParams = layoutParams
        }
        root?.addView(view)

        tvImageStepPlayerPageNo?.let {
            val stepOrderText = tourSteps.step_order?.let { formatStepCounter(it, this.tourSteps.size) }
            it.text = stepOrderText
        }

        btVideoStepPlayerNext?.setOnClickListener { v ->
            releasePlayer()

            val audioName = tourSteps.step_id
            val imageName = tourSteps.step_title
            val pageNo = tourSteps.step_order
            if (audioName != null && imageName != null && pageNo != null) {
                recordStepDetail(audioName, imageName, pageNo)
            }

            playNextStep()
        }

        ivVideoStepPlayerClose?.setOnClickListener { v ->
            releasePlayer()
            // No overlay removal here; stopSelf leads to onDestroy, whose stopPlayback removes
            // overlays.
            exitGuide()
            stopSelf()
        }

        // Without a video URL the popup shows with no player and no spinner.
        if (!tourSteps.step_video_url.isNullOrEmpty()) {
            progress?.visibility = View.VISIBLE
            videoPlayer?.visibility = View.VISIBLE
            exoPlayer = VideoPlayerFactory.createPlayer(activityHolder.activity!!, videoPlayer!!)
            // Uses the user read at start, whose cdnSignature is appended to the video URL.
            val videoUri = Uri.parse(tourSteps.step_video_url + user.cdnSignature)
            // The listener shows the spinner while buffering and hides it on ready, ended or idle.
            VideoPlayerFactory.initializePlayer(videoUri, activityHolder.activity!!, exoPlayer!!, object : ProgressListener {
                override fun onBuffering() {
                    try {
                        progress?.visibility = View.VISIBLE
                    } catch (e: Exception) {
                        if (CommonUtil.DEBUG_LOGGING) Timber.e(e)
                    }
                }

                override fun onReady() {
                    try {
                        progress?.visibility = View.GONE
                    } catch (e: Exception) {
                        if (CommonUtil.DEBUG_LOGGING) Timber.e(e)
                    }
                }

                override fun onEnded() {
                    progress?.visibility = View.GONE
                }

                override fun onIdle() {
                    progress?.visibility = View.GONE
                }
            })
        }

        playStartTime = System.currentTimeMillis()
        stepStartTime = System.currentTimeMillis()
    }


    /**
     * Delay is in seconds: 5 posts hideStepRunnable after 5000 ms. Zero or a negative delay
     * schedules nothing, leaving the user to tap Next.
     */
    private fun scheduleStepHide(delayTime: Int, ivMessageClose: AppCompatImageView?, btNext: AppCompatButton?) {
        if (delayTime > 0) {
            ivMessageClose?.visibility = View.GONE
            btNext?.visibility = View.GONE
            handler = Handler(Looper.getMainLooper())
            handler?.postDelayed(hideStepRunnable, (delayTime * 1000).toLong())
        }
    }

    /**
     * With no pending auto-advance the handler is null and nothing happens.
     */
    private fun cancelAutoAdvance() {
        handler?.removeCallbacks(hideStepRunnable)
    }

    private fun setMessagePosition(position: String, messageStepLayout: LinearLayout) {
        val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.weight = 1f
        // Only "top" places the card at the top; "bottom" and any other value place it at the
        // bottom.
        layoutParams.gravity = when (position) {
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.BOTTOM
        }
        messageStepLayout.layoutParams = layoutParams
    }


    /**
     * Stops narration and removes the message card and the image or video popup, found by fixed
     * ids in the content root. Removal is posted to the main looper, so it takes effect after this
     * call returns; inline tooltips are not touched here.
     */
    private fun removeOverlays() {
        val musicPlayer = MusicPlayer.getInstanceFor(appContext)
        musicPlayer?.stopAudio()
        val root = activityHolder.activity?.findViewById<ViewGroup>(android.R.id.content)
        // message step card and image or video step popup
        val messageStepView = root?.findViewById<View>(Constants.messageStepViewId)
        val popupView = root?.findViewById<View>(Constants.stepPopupViewId)
        if (messageStepView != null) {
            Handler(Looper.getMainLooper()).post {
                root.removeView(messageStepView)
            }
        }
        if (popupView != null) {
            Handler(Looper.getMainLooper()).post {
                root.removeView(popupView)
            }
        }
    }

    /**
     * Runs on the Timer's thread, first at once and then every 1000 ms. Each tick hides the
     * highlight and compares class names exactly; a match cancels polling and shows the card. e.g.
     * the first tick makes the count 1 and the eleventh, about 10 seconds in, makes it 11 and
     * raises the alert.
     */
    private fun scheduleActivityCheck(eventData: EventData) {
        if (!serviceRunning) {
            stopPlayback()
            return
        }

        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                elapsedSeconds++
                hideHighlight()
                if (eventData.activityClassName.equals(activityHolder.activity?.javaClass?.name, ignoreCase = false)) {
                    elapsedSeconds = 0
                    cancelTimer()
                    showMessageStep(eventData)
                } else {
                    if (timer == null) {
                        timer = Timer()
                    }
                    if (elapsedSeconds > 10) {
                        cancelTimer()
                        showErrorAlert()
                    }
                }
            }
        }, 0, 1000)
    }

    private fun toEventData(tourSteps: TourSteps?): EventData? {
        // A null or empty step_settings gives no EventData, and the step is skipped without
        // advancing.
        val eventData = Gson().fromJson(tourSteps?.step_settings, EventData::class.java) ?: return null
        eventData.stepTitle = tourSteps?.step_title
        // Narration URL is step_audio with the user's cdnSignature appended.
        eventData.audioUrl = tourSteps?.step_audio + sessionManager.user.cdnSignature
        eventData.setTour_id(tourSteps?.tour_id)
        eventData.setApplication_id(tourSteps?.application_id)
        eventData.setStep_id(tourSteps?.step_id)
        eventData.setStep_order(tourSteps?.step_order)
        eventData.stepDescription = tourSteps?.step_description
        return eventData
    }

    /**
     * Looks up the target view now; if it exists and is on screen the step plays at once,
     * otherwise the one-second polling in scheduleInlineCheck takes over.
     */
    private fun playInlineStep(tourSteps: TourSteps) {
        val eventData = toEventData(tourSteps)
        elapsedSeconds = 0
        if (eventData != null) {
            val activity = activityHolder.activity
            val view = if (activity != null) {
                activityHolder.findTargetView(activity, activityHolder.decorView(), eventData)
            } else {
                null
            }

            if (view != null && activityHolder.isOnScreen(view)) {
                cancelTimer()
                playStartTime = System.currentTimeMillis()
                stepStartTime = System.currentTimeMillis()
                scrollAndPlayStep(view, eventData)
            } else {
                if (timer == null) {
                    timer = Timer()
                }
                scheduleInlineCheck(eventData)
            }
        }
    }

    private fun removeInlineTooltip() {
        // The tooltip is located by its tag in the decor view, as set in showTooltip.
        val root = activityHolder.decorView()
        val tooltipView = root.findViewWithTag<View>(Constants.tooltipTag)
        root.removeView(tooltipView)
    }

    /**
     * Descends only through the first ViewGroup child found at each level, because the loop
     * returns on it. Each ScrollView or NestedScrollView met on that path is scrolled to the
     * target's bottom bound and adds the target to the list once. A null view or target gives
     * null.
     */
    private fun collectScrollTargets(views: ArrayList<View>, view: ViewGroup?, target: View?): ArrayList<View>? {
        if (view == null || target == null) {
            return null
        }

        val viewCount = view.childCount
        val bounds = activityHolder.getBounds(target)

        val root = view.findViewById<ViewGroup>(android.R.id.content)

        for (i in 0 until viewCount) {
            val child = view.getChildAt(i)
            if (child is ViewGroup) {
                if (child is NestedScrollView) {
                    child.smoothScrollTo(0, bounds.bottom)
                    views.add(target)
                } else if (child is ScrollView) {
                    child.smoothScrollTo(0, bounds.bottom)
                    views.add(target)
                }
                return collectScrollTargets(views, child, target)
            }
        }
        return views
    }

    /**
     * After the first call timer is null, so further calls do nothing.
     */
    private fun cancelTimer() {
        timer?.purge()
        timer?.cancel()
        timer = null
    }

    /**
     * Plays an inline step whose target is on screen: nudges a containing RecyclerView, then
     * starts narration and posts the tooltip once audio is prepared or fails. Off screen, it polls
     * again while fewer than 10 ticks have passed.
     */
    private fun scrollAndPlayStep(view: View, eventData: EventData) {

        if (!serviceRunning) {
            cancelTimer()
            return
        }

        if (activityHolder.isOnScreen(view)) {
            // Only checks the target's great-grandparent; a RecyclerView any other number of
            // levels up is not scrolled.
            if (view.parent.parent.parent is RecyclerView) {
                val recyclerView = view.parent.parent.parent as RecyclerView
                val position = recyclerView.indexOfChild(view)
                try {
                    recyclerView.smoothScrollToPosition(position)
                } catch (e: Exception) {
                    if (CommonUtil.DEBUG_LOGGING) Timber.e("Exception caught in playStep %s", e.message)
                }
            }

            val musicPlayer = MusicPlayer.getInstanceFor(activityHolder.activity)
            musicPlayer?.playAudioWithListener(eventData.audioUrl, object : PlayerListener {
                override fun onPrepared(mediaPlayer: MediaPlayer?) {
                    // The target is searched again after audio preparation, since the screen may
                    // have changed; if it is gone, the error alert is shown instead.
                    if (createInlineView(eventData) != null) {
                        postShowTooltip(eventData, view)
                    } else {
                        showErrorAlert()
                    }
                }

                override fun onCompletion(mediaPlayer: MediaPlayer?) {}

                override fun onError() {
                    postShowTooltip(eventData, view)
                }
            })
         } else {
            if (elapsedSeconds < 10) {
                scheduleInlineCheck(eventData)
            }
        }
    }

    /**
     * Re-runs findTargetView for the held activity; returns null when no activity is held.
     */
    private fun createInlineView(eventData: EventData): View? {
        var view: View? = null
        val activity = activityHolder.activity
        if (activity != null) {
            view = activityHolder.findTargetView(activity, activityHolder.decorView(), eventData)
        }
        return view
    }

    private fun postShowTooltip(eventData: EventData, parent: View) {
        if (!serviceRunning) {
            stopPlayback()
            return
        }

        // The 10 ms post moves tooltip creation onto the main looper. Dismissing the tooltip
        // records the step and advances the tour.
        Handler(Looper.getMainLooper()).postDelayed({
            val shown = showTooltip(
                    activityHolder.activity, eventData,
                    eventData.stepDescription, parent, activityHolder.decorView(), object : Tooltip.TooltipListener {
                override fun onDismiss() {
                    startStepTracking(eventData)
                    playNextStep()
                }
            })

            // showTooltip as written returns true, so this retry runs only if it reports that no
            // tooltip was shown.
            if (!shown) {
                if (timer == null) {
                    timer = Timer()
                }
                scheduleInlineCheck(eventData)
            }
        }, 10)
    }

    /**
     * Builds the tooltip content: title, description, step counter and a close icon that releases
     * any player, reports abandonment and stops the service.
     */
    private fun showTooltip(
            context: Context?, eventData: EventData?, text: String?,
            anchor: View, root: ViewGroup?, listener: Tooltip.TooltipListener?
    ): Boolean {
        var enable = false
        val view: View
        val inflater = LayoutInflater.from(context)
        view = inflater.inflate(R.layout.ipsdk_player_tooltipview, null)

        val tvTooltipTitle = view.findViewById<AppCompatTextView>(R.id.tvTooltipTitle)
        tvTooltipTitle.text = eventData?.stepTitle
        val tvTooltipDescription = view.findViewById<AppCompatTextView>(R.id.tvTooltipDescription)
        tvTooltipDescription.visibility = View.VISIBLE
        tvTooltipDescription.text = text

        val btCallNextButton = view.findViewById<AppCompatTextView>(R.id.btCallNextStep)
        val tvStepCounter = view.findViewById<AppCompatTextView>(R.id.btMessageStepNo)
        btCallNextButton?.isAllCaps = false

        val ivClose = view.findViewById<AppCompatImageView>(R.id.iv_inlineStepPlayer_close)
        ivClose.visibility = View.VISIBLE
        ivClose.setOnClickListener { v ->
            releasePlayer()
            exitGuide()
            stopSelf()
        }
        tourSteps.let { steps ->
            tvStepCounter.visibility = View.VISIBLE
            if (eventData != null) {
                tvStepCounter.text = eventData.step_order?.let { formatStepCounter(it, steps.size) }
            }
        }
        // An EditText target gets a Next button, highlighting and focus so the user can type
        // first; other targets hide Next unless this is the last step.
        if (anchor is EditText) {
            btCallNextButton.visibility = View.VISIBLE
            enable = true
            anchor.requestFocus()
        } else {
            btCallNextButton.visibility = View.GONE
        }

        // On the last step Next is always shown, reading Finish.
        if (stepIterator?.hasNext() == false) {
            btCallNextButton.visibility = View.VISIBLE
            btCallNextButton.text = getString(R.string.ipsdk_finish_step)
        }

        // tooltip placement code passed to the tooltip builder
        var position = 3

        val anchorRect = activityHolder.getBounds(anchor)
        // Position 3 is the default, 1 is chosen when the anchor's top lies below the middle of
        // the root (e.g. root 2000 px, anchor top 1200), and 4 overrides both when isLargeTarget
        // reports the anchor as large.
        if (anchorRect.top > root!!.measuredHeight / 2) {
            position = 1
        }
        if (activityHolder.isLargeTarget(root.measuredHeight, anchor.measuredHeight)) {
            position = 4
        }

        // The listener is required; its onDismiss, set in postShowTooltip, records the step and
        // plays the next one.
        val tooltip = Tooltip.Builder(context!!)
                .anchor(anchor, position)
                .content(view)
                .parent(root)
                .nextButton(btCallNextButton)
                .closeButton(ivClose)
                .showArrow(true)
                .highlight(enable)
                .clickable(false)
                .animated(false)
                .listener(listener!!)
                .offset(Tooltip.TooltipOffset(35, 30, -1, 0, 8, null))
                .build()

        // The tag is how removeInlineTooltip and stopPlayback find this tooltip later.
        tooltip?.let { it.tag = Constants.tooltipTag }

        // Next only dismisses; advancing happens through the dismiss listener.
        btCallNextButton.setOnClickListener {
            tooltip?.dismiss()
        }
        return true
    }

    /**
     * Each one-second tick searches for the target again. On screen: reset the counter, stop
     * polling and play. Found but off screen: post findScrollAncestor to bring it into view. After
     * more than 10 ticks: stop polling and show the alert.
     */
    private fun scheduleInlineCheck(eventData: EventData) {
        if (!serviceRunning) {
            stopPlayback()
            return
        }

        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                elapsedSeconds++
                hideHighlight()
                val holder = activityHolder
                val view = holder.activity?.let { holder.findTargetView(it, holder.decorView(), eventData) }
                if (view != null && activityHolder.isOnScreen(view)) {
                    elapsedSeconds = 0
                    cancelTimer()
                    scrollAndPlayStep(view, eventData)
                } else {
                    if (view != null) {
                        Handler(Looper.getMainLooper()).post { findScrollAncestor(view, view) }
                    }
                    if (timer == null) {
                        timer = Timer()
                    }
                    if (elapsedSeconds > 10) {
                        cancelTimer()
                        showErrorAlert()
                    }
                }
            }
        }, 0, 1000)
    }

    /**
     * e.g. step_order "3" with 7 steps gives "3/7 " followed by the suffix string.
     */
    private fun formatStepCounter(stepOrder: String, totalStep: Int): String {
        return stepOrder + "/" + totalStep + " " + getString(R.string.ipsdk_step_counter_suffix)
    }

    /**
     * Posted to the main looper because the polling tasks call it from the Timer thread; tapping
     * OK stops the service.
     */
    private fun showErrorAlert() {
        Handler(Looper.getMainLooper()).post {
            CommonUtil.showPositiveAlert(
                    activityHolder.activity,
                    getString(R.string.no_element_found),
                    getString(R.string.ipsdk_ok),
                    DialogInterface.OnClickListener { dialog, id -> stopSelf() },
                    false
            )
        }
    }

    /**
     * Clears serviceRunning first, so any pending post or tick that checks it stops instead of
     * showing a step. It may run more than once, e.g. from onTaskRemoved and again from onDestroy.
     */
    private fun stopPlayback() {
        serviceRunning = false
        currentStep = null
        cancelAutoAdvance()
        cancelTimer()
        removeOverlays()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // STOP_FOREGROUND_REMOVE exists from Android N; older versions skip this call.
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        // Audio and the tooltip are removed here only while an activity is held.
        if (activityHolder.activity != null) {
            val musicPlayer = MusicPlayer.getInstanceFor(activityHolder.activity)
            musicPlayer?.stopAudio()

            val tooltipView = activityHolder.decorView()
                    .findViewWithTag<View>(Constants.tooltipTag)
            activityHolder.decorView().removeView(tooltipView)
            restoreHighlight()
        }
        // Unregisters the receiver that the start path registered for both events.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver)
    }

    private fun exitGuide() {
        // Sends the abandonment report; callers remove overlays and stop the service themselves.
        reportStepAbandoned()
    }

    /**
     * Records the step only when its id, title and order are all present; otherwise nothing is
     * appended.
     */
    private fun startStepTracking(eventData: EventData?) {
        eventData?.let {
            val audioName = eventData.getStep_id()
            val imageName = eventData.getStepTitle()
            val pageNo = eventData.getStep_order()
            if (audioName != null && imageName != null && pageNo != null) {
                recordStepDetail(audioName, imageName, pageNo)
            }
        }
    }


    /**
     * The interval runs from stepStartTime, set when the step was shown, to now.
     */
    private fun recordStepDetail(audioName: String, imageName: String, pageNo: String) {
        stepEndTime = System.currentTimeMillis()
        currentStepDetail = buildStepDetail(audioName, imageName, pageNo, stepStartTime, stepEndTime)
        stepsDetailList.add(currentStepDetail)
    }

    private fun buildStepDetail(
            audioName: String, imageName: String, pageNo: String, startTime: Long, endTime: Long
    ): InsightAnalyticsStepsDetail {
        // pageNo is parsed as an Int; a non-numeric step order throws NumberFormatException here.
        return InsightAnalyticsStepsDetail(pageNo.toInt(), audioName, imageName, startTime, endTime)
    }

    /**
     * Only sends when the last step has been reached: e.g. 4 steps and index 4 use tour and
     * application ids from tourSteps[3], with isGuidePlayed 1.
     */
    private fun reportGuideCompletion() {
        val index = currentStepIndex
        if (index != null && index > 0 && index == tourSteps.size) {
            val lastIndex = index - 1
            val tourId = tourSteps[lastIndex].tour_id
            val appId = tourSteps[lastIndex].application_id
            if (tourId != null && appId != null) {
                sendAnalytics(stepsDetailList, 1, tourId, appId)
            }
        }
    }

    /**
     * Uses the step on screen (index 2 reads tourSteps[1]) and sends isGuidePlayed 0; requires
     * serviceRunning, so callers must run it before stopPlayback.
     */
    private fun reportStepAbandoned() {
        val index = currentStepIndex
        if (serviceRunning && !guideCompleted && index != null) {
            if (this::tourSteps.isInitialized) {
                val lastIndex = index - 1
                val tourId = tourSteps[lastIndex].tour_id
                val appId = tourSteps[lastIndex].application_id
                if (tourId != null && appId != null) {
                    sendAnalytics(stepsDetailList, 0, tourId, appId)
                }
            }
        }
    }

    private fun sendAnalytics(
            stepsDetailData: ArrayList<InsightAnalyticsStepsDetail>,
            isGuidePlayed: Int,
            tourId: String?,
            applicationId: String?
    ) {
        // With recorded steps the tour spans from the first step's start to the last step's end;
        // with none, the start-time from onStartCommand and the previous tourEndTime are sent.
        if (stepsDetailData.size > 0) {
            stepsDetailData[0].eventStartTime?.let {
                tourStartTime = it.toLong()
            }
            stepsDetailData[stepsDetailData.size - 1].eventEndTime?.let {
                tourEndTime = it.toLong()
            }
        }

        var body: InsightAnalyticsPushClientBody? = null
        // The body is only built while an activity is held; without one nothing is pushed.
        activityHolder.activity?.let {
            val instance = InsightAnalyticsManager.getInstance()
            val eventType = "mi_guide_play"
            body = instance?.createGuideBody(
                    user, appClientId, clientSecret, it, stepsDetailData, tourId, applicationId,
                    tourStartTime, tourEndTime, isGuidePlayed, eventType, "panel"
            )
        }
        body?.let {
            pushAnalytics(it)
        }
    }

    /**
     * Signs the body before pushing; the result returns through onSuccess or onError.
     */
    private fun pushAnalytics(body: InsightAnalyticsPushClientBody) {
        DeviceUtil.addSignature(this, body)
        analyticsRepository.pushInsightAnalytics(body)
    }

   companion object {
        /**
         * Shared by all instances and readable by other code through isServiceRunning.
         */
        private var serviceRunning = false

        fun isServiceRunning(): Boolean = serviceRunning

    }

    /**
     * Pausing keeps the player alive so resumePlayer can continue from the same position.
     */
    fun pausePlayer() {
        exoPlayer?.let {
            it.playWhenReady = false
            val playbackState = it.playbackState
        }
    }

    fun resumePlayer() {
        exoPlayer?.let {
            it.playWhenReady = true
            val playbackState = it.playbackState
        }
    }

    /**
     * Nulling the field makes later pause, resume and release calls do nothing.
     */
    fun releasePlayer() {
        exoPlayer?.let {
            it.release()
            exoPlayer = null
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only inline steps are replayed: the tooltip is removed and the step restarted after 1000
        // ms, plus the 2000 ms delay in playStep, so it re-anchors to the new layout about 3
        // seconds later.
        currentStep?.let { step ->
            if (step.step_type.equals("inline")) {
                removeInlineTooltip()
                Handler(Looper.getMainLooper()).postDelayed({
                    playStep(step)
                }, 1000)
            }
        }
    }

    /**
     * Assigned in onCreate and used when MusicPlayer is needed without an activity.
     */
    private var appContext: Context? = null

    /**
     * Walks up the parents until a ScrollView or NestedScrollView is found and scrolls it to the
     * target's bottom bound. Reaching a parent that is not a View ends the walk with null, logged
     * only in debug.
     */
    fun findScrollAncestor(view: View, target: View): View? {
        if (view is ScrollView) {
            val bounds = activityHolder.getBounds(target)
            view.smoothScrollTo(0, bounds.bottom)
            return view
        }
        if (view is NestedScrollView) {
            val bounds = activityHolder.getBounds(target)
            view.smoothScrollTo(0, bounds.bottom)
            return view
        }
        val parentView = try {
            view.parent as View
        } catch (e: Exception) {
            if (CommonUtil.DEBUG_LOGGING) Timber.e("Exception caught in findParentRecursively %s", e.message)
            return null
        }
        return findScrollAncestor(parentView, target)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs when stopSelf or the system destroys the service, so every stop path ends in the
        // same teardown.
        stopPlayback()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // The user swiped the app away: abandonment is reported before stopPlayback clears
        // serviceRunning.
        reportStepAbandoned()
        stopPlayback()
    }

    /**
     * Hides the highlight overlay while a step plays; posted to the main looper because polling
     * ticks call it from the Timer thread.
     */
    fun hideHighlight() {
        val root = activityHolder.activity?.window?.decorView
        // highlight overlay
        val popupView = root?.findViewById<View>(Constants.overlayViewId)
        popupView?.let {
            Handler(Looper.getMainLooper()).post {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Shows the highlight overlay again after 500 ms; if none exists, calls the application's
     * activityLifecycleCallback.onActivityStarted for the held activity, when both are present.
     */
    fun restoreHighlight() {

        val root = activityHolder.decorView()
        // highlight overlay
        val popupView = root.findViewById<View>(Constants.overlayViewId)
        popupView?.let {
            Handler(Looper.getMainLooper()).postDelayed({
                it.visibility = View.VISIBLE

            }, 500)
        }

        if (popupView == null) {
            val activity = activityHolder.activity
            if (activity != null) {
                val activityLifecycleCallback = CreatorApplication.activityLifecycleCallback
                if (activityLifecycleCallback != null) {
                    activityLifecycleCallback.onActivityStarted(activity)
                }
            }
        }
    }

    /**
     * Analytics push results are ignored.
     */
    override fun onSuccess(pushClientApiResponse: PushClientApiResponse) {

    }

    override fun onError(message: String?) {

    }
}
