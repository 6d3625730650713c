/*
 * Lets the user create or edit one video step of a tour: it takes a title and description, picks,
 * trims or previews a video, and saves the step. Callers hand in the tour, an optional existing
 * step and an optional video URL through the setters before the view is created. On save, a local
 * video is first uploaded. The fragment fetches upload info, splits the file into 512 KB blocks,
 * uploads them all through RxJava, and commits the block list. Only after that does it post a new
 * step or update the existing one. The stateSaved and resumePending flags delay the final back
 * navigation until the fragment is resumed if its state was saved meanwhile.
 */
package org.zenvenix.creator.feature.videoStep.fragment

import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.AppUtil
import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.StepPostCallback
import GarroNia.OPEN_BRACE.ProgressListener
import GarroNia.OPEN_BRACE.VideoPlayerFactory
import GarroNia.OPEN_BRACE.FileUrlCallback
import GarroNia.OPEN_BRACE.UploadInfoCallback
import GarroNia.OPEN_BRACE.VideoUploadCallback
import GarroNia.OPEN_BRACE.VideoTrimmer
import GarroNia.OPEN_BRACE.ImagePickerHelper

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.zenvenix.creator.R
import org.zenvenix.creator.feature.ftpFileUpload.UploadFileUtils
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.postStep.StepDataRepository
import org.zenvenix.creator.feature.videoStep.fragment.repository.VideoStepRepository
import org.zenvenix.creator.feature.videoTrimmer.CompressOption
import org.zenvenix.creator.restapi.model.StepPostApiResponse
import org.zenvenix.creator.restapi.model.StepPostBody
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.restapi.model.UploadInfo
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.restapi.model.VideoUploadResponse
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil
import org.zenvenix.creator.util.ProgressDialogUtil

import rx.Observable
import rx.Observer
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.FuncN

import timber.log.Timber

/**
 * Implements Player.Listener so that addPlayerListener can register this fragment on the player,
 * and onPlayerStateChanged then drives the loading spinner.
 */
class CreateVideoStepFragment : BaseFragment(), Player.Listener {

    private lateinit var etTitle: AppCompatEditText
    private lateinit var etDescription: AppCompatEditText
    private lateinit var titleCountView: AppCompatTextView
    private lateinit var descCountView: AppCompatTextView
    private lateinit var saveButton: AppCompatButton
    private lateinit var rootView: View
    private lateinit var videoContainer: ConstraintLayout
    private lateinit var uploadingProgressContainer: ConstraintLayout
    private lateinit var uploadVideoLayout: LinearLayout // Upload Video
    private lateinit var ivDelete: AppCompatImageView
    private lateinit var tvTitle: AppCompatTextView // Toolbar Title text view
    private lateinit var videoLengthHint: AppCompatTextView
    private lateinit var cancelButton: AppCompatButton
    private lateinit var playerView: PlayerView
    private lateinit var toolbar: Toolbar
    private lateinit var ivTrimmer: AppCompatImageView
    private var player: SimpleExoPlayer? = null
    private lateinit var progressBar: ProgressBar
    /**
     * Set only in the save button handler, just before submitStepFromUi reads it, so
     * validateInputs and the body builders must not run by any other path.
     */
    private lateinit var stepTitle: String
    private lateinit var stepDescription: String
    /**
     * Holds either a local file path or an http(s) URL; isLocalPath on this value decides whether
     * saving uploads the file first or reuses the remote video.
     */
    private var videoUrl: String? = null
    private lateinit var context: Context
    private lateinit var user: User
    private lateinit var sessionManager: AppSessionManager
    private lateinit var videoStepRepository: VideoStepRepository
    private lateinit var progressDialog: Dialog
    /**
     * Byte count of the selected file, taken before any block is read; it is the denominator of
     * the upload percentage.
     */
    private var totalBytes: Int = 0
    /**
     * Running sum of the sizes of blocks the server has acknowledged, updated in each block's
     * upload callback.
     */
    private var uploadedBytes: Int = 0
    private var blockCounter: Int = 0
    private var bufferedStream: BufferedInputStream? = null
    private var inputStream: InputStream? = null
    /**
     * Base64 block IDs in file order; commitBlockList emits this same list once every block is
     * uploaded, so its order becomes the order of the committed data.
     */
    private var blockIds: ArrayList<String> = ArrayList()
    private var blockIndex: Int = 0
    private var uploadObservables = ArrayList<Observable<VideoUploadResponse>>()
    private lateinit var tour: TourPostTour
    private var steps: TourSteps? = null
    /**
     * File id returned by fetchVideoInfo for a new upload; it stays 0 when nothing was uploaded in
     * this session, which buildUpdateStepBody treats as "keep the step's existing video".
     */
    private var stepVideoId: Int = 0
    /**
     * Set in onSaveInstanceState and cleared in onResume; while true, the success callbacks do not
     * pop the back stack.
     */
    private var stateSaved = false
    /**
     * Set when a step save succeeds, so that onResume can still navigate back if that success
     * arrived while the state was saved.
     */
    private var resumePending = false

    /**
     * Must be called before onCreateView, because bindViews reads videoUrl to choose between the
     * player and the placeholder.
     */
    fun setVideoUrl(videoUrl: String){
        this.videoUrl = videoUrl
    }

    /**
     * Required before a new step is saved, because buildNewStepBody reads the lateinit tour for
     * its id and to compute step_order.
     */
    fun setTour(tour: TourPostTour) {
        this.tour = tour
    }

    /**
     * A non-null step switches the screen to edit mode: fields are prefilled, the toolbar shows
     * the edit title, and saving calls updateStep instead of submitNewStep.
     */
    fun setSteps(stepData: TourSteps) {
        this.steps = stepData
    }

    private fun setupProgressDialog() {
        // The dialog is not cancelable, so it stays on screen until a success or error callback
        // dismisses it.
        progressDialog = ProgressDialogUtil.createProgressDialog(context)
        progressDialog.setCancelable(false)
    }
    private fun showProgressDialog() {
        // Checking isShowing first keeps nested calls, such as uploadVideoToServer followed by
        // commitBlockList, from showing the same dialog twice.
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
    }

    private fun dismissProgressDialog() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    private fun showProgressDialogOnce() {
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
    }


    private fun hideProgressDialog() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    /**
     * Writes the status text inside the inline uploading container, not the dialog; an empty
     * message hides the view and any other text shows it.
     */
    private fun setUploadingTitle(message: String) {

        val tvUploadTitle = uploadingProgressContainer.findViewById<AppCompatTextView?>(R.id.tv_videoStep_progressTitle)

        if (message.isEmpty())
            tvUploadTitle?.visibility = View.GONE
        else
            tvUploadTitle?.visibility  = View.VISIBLE

        tvUploadTitle?.text = message
    }

    private fun setProgressMessage(message: String) {
        // Looks up the message view inside the progress dialog's layout; the safe calls leave the
        // dialog unchanged if that layout has no such view.
        val tv = progressDialog.findViewById<AppCompatTextView?>(R.id.tv_dialog_message)
        if (message.isEmpty()) {
            tv?.visibility = View.GONE
        } else {
            tv?.visibility = View.VISIBLE
        }
        tv?.text = message
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The activity is stored as the fragment's Context for every helper, repository and dialog
        // created later; it must be assigned before setupProgressDialog and bindViews use it.
        context = requireActivity()
        rootView = inflater.inflate(R.layout.ipsdk_layout_create_videostep, container, false)
        sessionManager = AppSessionManager(context)
        user = sessionManager.user
        videoStepRepository = VideoStepRepository(context)
        setupProgressDialog()
        // bindViews runs before fillStepFields, so the text watchers are already attached and
        // setText on a prefilled title also updates the counters and enables the save button.
        bindViews(rootView)
        fillStepFields()
        setupToolbar()
        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // After this point a fragment transaction such as popBackStack may throw, which is why the
        // success paths check this flag before navigating.
        stateSaved = true
    }

    override fun onResume() {
        super.onResume()
        // When a save finished while the state was saved, navigation back is delayed by one second
        // after resume; in all other cases the flag is simply cleared.
        if (stateSaved && resumePending) {
            stateSaved = false
            Handler().postDelayed({ navigateBack() }, 1000L)
        } else {
            stateSaved = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player holds decoder and network resources, so it is released together with the view
        // that shows it.
        releasePlayer()
    }

    private fun bindViews(view: View) {
        etTitle = view.findViewById(R.id.et_videoStep_title)
        etDescription = view.findViewById(R.id.edt_videoStep_desc)
        titleCountView = view.findViewById(R.id.tv_videoStep_videoTitleCount)
        descCountView = view.findViewById(R.id.tv_videoStep_descLabelCount)
        saveButton = view.findViewById(R.id.bt_video_step_save)
        videoContainer = view.findViewById(R.id.cv_createVideoContainer)
        uploadingProgressContainer = view.findViewById(R.id.cl_videoStep_uploadingProgressContainer)
        playerView = view.findViewById(R.id.epv_video_step_player)
        toolbar = view.findViewById(R.id.tb_create_video)
        progressBar = view.findViewById(R.id.progress_bar)
        ivTrimmer = view.findViewById(R.id.iv_video_trimmer)
        uploadVideoLayout = view.findViewById(R.id.bt_createVideo_uploadButton)
        ivDelete = view.findViewById(R.id.iv_createVideo_delete)
        videoLengthHint = view.findViewById(R.id.tv_videoStep_videoLengthHint)
        tvTitle = view.findViewById(R.id.tv_title)
        cancelButton = view.findViewById(R.id.bt_video_step_cancel)
        setupListeners()
        // Runs once the views exist so that a videoUrl passed in earlier immediately starts the
        // preview.
        showVideoOrPlaceholder()
    }

    private fun showVideoOrPlaceholder() {
        // Null or empty URL shows the upload placeholder, and the player is not created at all.
        if (videoUrl.isNullOrEmpty()) {
            showUploadingPlaceholder()
            return
        }
        initPlayer()
    }
    private fun showVideoPlayer() {
        playerView.visibility = View.VISIBLE
        uploadingProgressContainer.visibility = View.GONE
        ivDelete.visibility = View.VISIBLE
    }
    private fun showUploadingPlaceholder() {
        ivDelete.visibility = View.GONE
        playerView.visibility = View.GONE
        uploadingProgressContainer.visibility = View.VISIBLE
    }

    private fun setupListeners() {
        etTitle.addTextChangedListener(titleWatcher)
        etDescription.addTextChangedListener(descWatcher)
        // Title and description are trimmed and copied into fields here, so later validation and
        // the request bodies use the values from the moment the button was pressed.
        saveButton.setOnClickListener {
            stepTitle = etTitle.text.toString().trim()
            stepDescription = etDescription.text.toString().trim()
            submitStepFromUi()
        }
        ivTrimmer.setOnClickListener {
            // A local file is trimmed directly, while a remote URL is downloaded first by
            // downloadVideo, which then trims the downloaded path.
            videoUrl?.let {
                when(isLocalPath(it)) {
                    true -> compressVideo(it)
                    else -> downloadVideo(it)
                }

            }
        }
        uploadVideoLayout.setOnClickListener {
            // Pauses any current preview and starts listening to its state before leaving for the
            // picker.
            addPlayerListener()
            launchVideoPicker()
        }
        ivDelete.setOnClickListener {
            // Clearing videoUrl makes validateInputs reject saving until another video is picked.
            showUploadingPlaceholder()
            videoUrl = null
            releasePlayer()
        }
        cancelButton.setOnClickListener { navigateBack() }
    }

    private var titleWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Shows the current length followed by the ipsdk_slash_100 string, for example a 12
            // character title gives "12" plus that suffix.
            titleCountView.text = "${s?.length}${getString(R.string.ipsdk_slash_100)}"
            CommonUtil.updateCounterColor(context, s.toString(), titleCountView, Constants.maxTitleLength)
            // The save button is enabled only when the title has a non-blank character, so a title
            // of only spaces keeps it disabled.
            if (s?.trim()?.isNotEmpty() == true) {
                saveButton.isEnabled = true
                saveButton.isClickable = true
            } else {
                saveButton.isEnabled = false
                saveButton.isClickable = false
            }
        }

        override fun afterTextChanged(s: Editable?) {

        }

    }

    private var descWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Same counter as the title but with the ipsdk_slash_250 suffix and the description
            // limit; the description never affects the save button.
            descCountView.text = "${s?.length}${getString(R.string.ipsdk_slash_250)}"
            CommonUtil.updateCounterColor(context, s.toString(), descCountView, Constants.maxDescriptionLength)
        }

        override fun afterTextChanged(s: Editable?) {

        }
    }

    private fun fillStepFields() {
        // Only in edit mode; when steps is null the fields start empty.
        steps?.let {
            etTitle.setText(it.step_title)
            etDescription.setText(it.step_description)
        }
    }

    private fun launchVideoPicker() {
        // Above API level 21 the storage permission is checked first; at 21 and below the picker
        // opens straight away.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            checkStoragePermissionAndPick()
        } else {
            ImagePickerHelper.launchVideoPicker(videoPickLauncher)
        }
    }

     /**
      * Registered as a property initializer so that registration happens while the fragment is
      * being created, as the Activity Result API requires. Denial only shows a toast.
      */
     private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
     ) { granted ->
         if (granted) ImagePickerHelper.launchVideoPicker(videoPickLauncher)
         else  Toast.makeText(
             requireContext(),
             getString(R.string.pemission_settings),
             Toast.LENGTH_LONG
         ).show()
     }

    private fun checkStoragePermissionAndPick() {
        // There are three outcomes: with permission granted the picker opens at once; if a
        // rationale should be shown, the dialog asks first and requests on OK; otherwise the
        // permission is requested directly.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) ImagePickerHelper.launchVideoPicker(videoPickLauncher)
        else when {
            ActivityCompat.shouldShowRequestPermissionRationale(
                requireActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) -> showPermissionRationale { storagePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE) }
            else -> storagePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    }

    /**
     * The retry action runs only when the positive button is pressed; Cancel or dismissal does
     * nothing.
     */
    private fun showPermissionRationale(retry: (() -> Unit)? = null) {
        CommonUtil.showConfirmDialog(context,
                getString(R.string.camera_strorage_permission_required),
                getString(R.string.ipsdk_ok),
                getString(R.string.ipsdk_cancel),
            DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) retry?.invoke()
            })
    }

    /**
     * Cancelled picks, a missing URI or a URI that getPathFromUri cannot resolve are all ignored
     * without feedback.
     */
    private var videoPickLauncher = registerForActivityResult( ActivityResultContracts.StartActivityForResult()  ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let { uri ->
                ImagePickerHelper.getPathFromUri(context, uri)?.let {
                    if (CommonUtil.debugLogging) Timber.e("videoPath %s", it)
                    handleSelectedVideo(it)
                }
            }
        }
    }

    private fun showCorruptFileDialog() {
        CommonUtil.showConfirmDialog(context,
            getString(R.string.corrupt_file_validation_message),
            getString(R.string.ipsdk_ok),"",
            DialogInterface.OnClickListener{ _,_ ->
            })
    }

    private fun handleSelectedVideo(videoPath: String) {

        // A size of exactly 0 is treated as a corrupt file, a size below 100 in the units
        // AppUtil.getFileSize returns is accepted, and any larger size is refused with a dialog.
        val videoSize = AppUtil.getFileSize(videoPath)

        when {
            videoSize == 0F -> showCorruptFileDialog()
            videoSize < 100 -> {
                setVideoUrl(videoPath)
                showVideoOrPlaceholder()
                // Clears a stale saved-state flag, because returning from the picker resumes the
                // fragment.
                stateSaved = false
                videoLengthHint.setTextColor(resources.getColor(R.color.ilsdk_primary_text_color))
            }
            else -> showVideoSizeDialog()
        }

    }

    private fun showVideoSizeDialog() {
        CommonUtil.showAlertDialog(context,
                getString(R.string.ipsdk_video_upload_failed),
                getString(R.string.video_size_validation_message),
                getString(R.string.ipsdk_ok), "",
           DialogInterface.OnClickListener{ _,_ ->
            //do Nothing
        })
    }

    private var trimLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            // The trimmer returns its output path in the result Intent; videoUrl is replaced by
            // that path, so the trimmed copy is what gets uploaded.
            val uri = Uri.parse(VideoTrimmer.getResultPath(data))
            if (uri != null) {
                videoUrl = uri.path.toString()
                // The old player is released before a new one is built, so only one player
                // instance exists at a time.
                releasePlayer()
                initPlayer()
            }
        }
    }

    private fun compressVideo(url: String) {
        val contextWrapper = ContextWrapper(getContext())
        val cacheDir = contextWrapper.cacheDir
        addPlayerListener()
        // The trimmed output is written into the app cache directory, and the result comes back
        // through trimLauncher.
        VideoTrimmer.with(url).setTrimFlag(true)
            .setCompressOption(CompressOption(3))
            .setDestination(cacheDir.path)
            .start(requireActivity(), trimLauncher)
    }

    private fun setupToolbar() {
        (requireActivity() as IPSDKHomeDialogActivity).supportActionBar?.hide()
        toolbar.navigationIcon = resources.getDrawable(R.drawable.ipsdk_ic_back_arrow)
        toolbar.navigationIcon?.setTint(resources.getColor(R.color.black))
        if (steps != null) {
            tvTitle.text = getString(R.string.ipsdk_edit_video_step)
        } else {
            tvTitle.text = getString(R.string.video_step)
        }

        toolbar.setNavigationOnClickListener {
            navigateBack()
        }
    }

    private fun submitStepFromUi() {
        // validateInputs guarantees videoUrl is non-empty, which is what makes the non-null
        // assertion below hold.
        if (!validateInputs()) return
        if(AppUtil.isNetworkAvailable(requireActivity())) {
            if (isLocalPath(videoUrl!!)) {
                uploadVideoToServer()
            } else {
                // With a remote video and no existing step, no request is sent.
                steps?.let {
                    updateStep(it)
                }
            }
        } else {
            CommonUtil.showOkAlert(
                context,
                getString(R.string.no_internet_message)
            )
        }
    }

    private fun uploadVideoToServer() {
        val videoInfo = object : UploadInfoCallback {
            // A null result does nothing, so the progress dialog stays until onError or another
            // call dismisses it.
            override fun onUploadInfo(videoData: UploadInfo?) {
                if (videoData != null) {
                    // The file id is kept for the later step request; converting fileId is
                    // asserted non-null.
                    stepVideoId = videoData.fileId?.toInt()!!
                    videoUrl?.let {
                        Timber.e("Utl ${videoData.fileUrl}")
                        val cloudStorageType = "azure"
                        if (cloudStorageType == "ftp") {
                            val uploadUtils = UploadFileUtils(context)
                            uploadUtils.setFileUploadListener(uploadCallback)
                            uploadUtils.uploadFile(it, videoData.fileId!!, "video/mp4")
                        } else {
                            // The block upload flow is uploadVideoBlocks, then commitBlockList,
                            // then commitBlockListRequest, and finally updateStep or
                            // submitNewStep.
                            uploadVideoBlocks(it, videoData.videoBaseUrl)
                        }
                    }
                }
            }

            override fun onError(message: String?) {
                showError(message)
                dismissProgressDialog()
            }
        }
        showProgressDialog()
        // The listener is set before the request is fired, so the callback cannot be missed.
        videoStepRepository.setVideoInformationListener(videoInfo)
        videoStepRepository.fetchVideoInfo("video","video/mp4",user.organizationId)
    }

    private val uploadCallback = object : UploadFileUtils.UploadListener {
        // Once the file is stored, an existing step is updated; otherwise a new step is created.
        override fun onUploadComplete() {
            steps?.let {
                updateStep(it)
            } ?: submitNewStep()
        }

        override fun onUploadFailed(message: String?) {
            showUploadError()
        }
    }

    private fun validateInputs() : Boolean {
        // A blank title is caught first, then a missing video, each with its own message; the
        // checks are not combined.
        if(stepTitle.isEmpty()){
            showMessageText(getString(R.string.enter_valid_step_title))
            return false
        } else if (videoUrl.isNullOrEmpty()) {
            showMessageText(getString(R.string.ipsdk_upload_video_error_message))
            return false
        }
        return true;
    }


    private fun initPlayer() {
        try {
            showVideoPlayer()
            // Clipping both containers to their outline keeps the video and the progress area
            // inside the rounded shape of their backgrounds.
            videoContainer.clipToOutline = true
            uploadingProgressContainer.clipToOutline =  true
            player = VideoPlayerFactory.createPlayer(context, playerView)
            player?.let { localPlayer ->
                val videoUri = Uri.parse(videoUrl)
                // The listener keeps the loading spinner in step with buffering; every state other
                // than buffering hides it.
                VideoPlayerFactory.initializePlayer(videoUri, context, localPlayer,  object : ProgressListener {
                    override fun onBuffering() {
                        showVideoLoading()
                    }

                    override fun onReady() {
                       hideVideoLoading()
                    }

                    override fun onIdle() {
                        hideVideoLoading()
                    }

                    override fun onEnded() {
                        hideVideoLoading()
                    }
                })
            }
        } catch (e: Exception) {
            // Any failure while building the player is swallowed, leaving the player view visible
            // and empty.
            if (CommonUtil.debugLogging) Timber.e("exception caught during player init %s", e.message)
        }
    }

    private fun showVideoLoading() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideVideoLoading() {
        progressBar.visibility = View.GONE
    }

    private fun releasePlayer() {
        // Sets player to null after release so that addPlayerListener and pausePlayer skip the
        // released instance.
        player?.let {
            it.release()
            player = null
        }
    }

    private fun addPlayerListener() {
        if (player != null) {
            // Stops playback and attaches this fragment as a listener; it is called before opening
            // the picker or the trimmer.
            player!!.playWhenReady = false
            player!!.addListener(this)
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                showVideoLoading()
            }
            Player.STATE_ENDED -> {
               hideVideoLoading()
            }
            // Idle leaves the spinner in whatever state it already has.
            Player.STATE_IDLE -> {
                // nothing to do while idle
            }
            Player.STATE_READY -> {
                hideVideoLoading()
            }
            else -> {
                hideVideoLoading()
            }
        }

    }

    private fun pausePlayer() {
        if (player != null) {
            player!!.playWhenReady = false
            // Reverses addPlayerListener: it pauses and detaches this fragment from the player.
            player!!.removeListener(this)
        }
    }

    /**
     * Returns true when the url does not start with "http", i.e. it points to a local file.
     */
    fun isLocalPath(url: String): Boolean{
        return if (url.startsWith("http")) { false } else true

    }

    /**
     * Splits the file into blocks of at most 512 KB, uploads every block and then commits the block list.
     */
    private fun uploadVideoBlocks(srcFile: String?, baseUrl: String) {
        // All counters and lists are reset, so a second save builds a fresh block set instead of
        // appending to the previous one.
        blockIds = ArrayList()
        uploadObservables = ArrayList()
        totalBytes = 0
        uploadedBytes = 0
        blockCounter = 0
        blockIndex = 0

        try {
            inputStream = FileInputStream(srcFile)
            bufferedStream = BufferedInputStream(inputStream)
            // available() is read before any block is consumed, so it equals the bytes left in the
            // whole file and becomes the progress denominator.
            totalBytes = bufferedStream!!.available()
            while (bufferedStream?.available()!! > 0) {

                val chunkSize = 512 * 1024

                // Each block is 524,288 bytes except the last. For example, a 1,300,000 byte file
                // gives blocks of 524,288, 524,288 and 251,424 bytes.
                val maxBufferSize = if (bufferedStream?.available()!! > chunkSize) chunkSize else bufferedStream?.available()!!

                val chunkData = ByteArray(maxBufferSize)
                bufferedStream?.read(chunkData, 0, chunkData.size)
                // IDs are zero padded to six digits, giving "Block-000000", "Block-000001" and so
                // on, so every encoded ID has the same length.
                val mBlockId = "Block-" + padNumber(blockIds.size, 6)

                // NO_WRAP keeps the Base64 text free of line breaks, since it is placed in a URL
                // query and in the XML block list.
                val mBlockIdEncoded = Base64.encodeToString(mBlockId.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)

                blockCounter++
                if (CommonUtil.debugLogging) Timber.e("%s",blockCounter.toString())

                blockIds.add(mBlockIdEncoded)

                // Creating the Observable does not upload anything yet; each block is sent only
                // when commitBlockList subscribes through zip.
                uploadObservables.add(createBlockUploadObservable(baseUrl, chunkData, mBlockIdEncoded))
            }
            bufferedStream?.close()
            // Reached only after the whole file has been read, so the block list passed on is
            // complete.
            commitBlockList(baseUrl, uploadObservables)

        } catch (ex: FileNotFoundException) {
            if (CommonUtil.debugLogging) Timber.e("Exception caught while preparing chunks ==>> %s", ex.message)
        } catch (ex: UnsupportedEncodingException) {
            if (CommonUtil.debugLogging) Timber.e("Exception caught while preparing chunks ==>> %s", ex.message)
        } catch (ex: IOException) {
            if (CommonUtil.debugLogging) Timber.e("Exception caught while preparing chunks ==>> %s", ex.message)
        }

    }

    inner class BlockUploadOnSubscribe(
        private val blockContents: ByteArray,
        private val baseUrl: String,
        private val blockId: String
    ) : Observable.OnSubscribe<VideoUploadResponse> {

        override fun call(subscriber: Subscriber<in VideoUploadResponse>) {
            val videoUploadCallback = object : VideoUploadCallback {
                 override fun onVideoUploaded(videoUploadResponse: VideoUploadResponse?) {
                    subscriber.onNext(videoUploadResponse)
                    subscriber.onCompleted()
                    // Progress is added after the item is emitted. In the 1,300,000 byte example
                    // the first block gives 40% and the second gives 80%, truncated by toInt.
                    uploadedBytes += blockContents.size
                    val percentageUploaded = (uploadedBytes / totalBytes.toFloat()) * 100
                    if (CommonUtil.debugLogging) Timber.e("%s",percentageUploaded.toString())
                    setUploadingTitle("Uploading " + percentageUploaded.toInt().toString() + "%")
                }

                override fun onError(message: String?) {
                    // An error on any block makes the zip in commitBlockList fail, so no block
                    // list is committed.
                    subscriber.onError(Throwable(message))
                }
            }

            setUploadingTitle("Uploading " + "0%")
            // Each block replaces the shared videoStepRepository field with its own instance that
            // carries this block's callback.
            videoStepRepository = VideoStepRepository(context)
            videoStepRepository.setVideoUploadListener(videoUploadCallback)
            val body = RequestBody.create("".toMediaTypeOrNull(), blockContents)
            // The query "comp=block&blockId=" matches the Azure Blob Storage Put Block operation,
            // which is appended to the base URL returned by fetchVideoInfo.
            val uploadURL = "$baseUrl&comp=block&blockId=$blockId"
            videoStepRepository.uploadVideo(uploadURL, body, false)
        }

    }

    private fun createBlockUploadObservable(baseUrl: String, blockContents: ByteArray, blockId: String): Observable<VideoUploadResponse> {
        return Observable.create(BlockUploadOnSubscribe(blockContents, baseUrl, blockId))
            .doOnError(uploadOnError)
    }

     /**
      * Adds leading zeros up to the given length, for example padNumber(7, 6) gives "000007".
      * Numbers already at least that long are returned unchanged.
      */
     fun padNumber(number: Int, length: Int): String {
        var padded = "" + number
        while (padded.length < length) {
            padded = "0$padded"
        }
        return padded
    }

    private fun commitBlockList(baseUrl: String, list: ArrayList<Observable<VideoUploadResponse>>) {
        showProgressDialog()
        // zip subscribes to every block Observable, which starts all uploads. It emits once, with
        // the blockIds list, after each block has emitted its response.
        Observable.zip(list,
                FuncN<ArrayList<String>> { blockIds }
        )
                .doOnError(Action1<Throwable?> {
                    showUploadError()
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createBlockListObserver(baseUrl))
    }

    private fun showUploadError(){
        if(AppUtil.isNetworkAvailable(requireActivity())) {
            CommonUtil.showOkAlert(
                context,
                getString(R.string.some_thing_went_wrong)
            )
        } else {
            CommonUtil.showOkAlert(
                context,
                getString(R.string.no_internet_message)
            )
        }
        hideProgressDialog()
    }

    private fun createBlockListObserver(baseUrl: String): Observer<ArrayList<String>> {
        return object : Observer<ArrayList<String>> {
            override fun onCompleted() {}
            override fun onError(e: Throwable) {
                if (CommonUtil.debugLogging) Timber.d("onError : " + e.message)
                hideProgressDialog()
            }

            override fun onNext(response: ArrayList<String>) {
                // The commit request is asynchronous, so the dialog hidden here is shown again by
                // updateStep or submitNewStep when the commit succeeds.
                commitBlockListRequest(baseUrl, response)
                hideProgressDialog()
            }
        }
    }


    fun commitBlockListRequest(baseUrl: String, mBlockIdList: ArrayList<String>) {
        val videoUploadCallback =  object : VideoUploadCallback {

            override fun onVideoUploaded(videoUploadResponse: VideoUploadResponse?) {
                steps?.let {
                    updateStep(it)
                } ?: submitNewStep()

            }

            override fun onError(message: String?) {
                hideProgressDialog()
                dismissProgressDialog()
                showError(message)
            }
        }


        val blockListString = StringBuilder()
        // With two IDs the body becomes "<?xml version='1.0'
        // ?><BlockList><Latest>id0</Latest><Latest>id1</Latest></BlockList>", and the order of the
        // entries sets the order of the data in the stored file.
        blockListString.append("<?xml version='1.0' ?><BlockList>")
        for (i in mBlockIdList.indices) {
            blockListString.append("<Latest>").append(mBlockIdList[i]).append("</Latest>")
        }
        blockListString.append("</BlockList>")

        // "comp=blocklist" is the Put Block List call; it joins the blocks uploaded earlier into
        // the final file.
        val uploadURL = "$baseUrl&comp=blocklist"
        val body = RequestBody.create("".toMediaTypeOrNull(), blockListString.toString())
        videoStepRepository = VideoStepRepository(context)
        videoStepRepository.setVideoUploadListener(videoUploadCallback)
        videoStepRepository.uploadVideo(uploadURL, body, true)

    }

    private val uploadOnError = Action1<Throwable> { throwable -> Observable.error<Any>(IllegalStateException("executeUploadVideoAPI failed", throwable)) }

    private fun submitNewStep() {
        val stepPostCallback = object : StepPostCallback {
            override fun onSuccess(stepPostApiResponse: StepPostApiResponse) {
                dismissProgressDialog()
                showMessageText(getString(R.string.step_added_successfully))
                // resumePending is set before the check, so if the state was already saved,
                // onResume performs the navigation later.
                resumePending = true
                if (!stateSaved) navigateBack()
            }

            override fun onError(message: String?) {
                showError(message)
                dismissProgressDialog()
            }
        }
        showProgressDialog()
        setUploadingTitle("Uploading")
        val repository = StepDataRepository(context)
        repository.setResponseListener(stepPostCallback)
        // The body uses the tour and stepVideoId from the upload, so this must run only after
        // fetchVideoInfo has supplied the file id.
        repository.submitStep(buildNewStepBody())
    }

    private fun updateStep(stepData: TourSteps) {
        val stepPostCallback = object : StepPostCallback {
            override fun onSuccess(stepPostApiResponse: StepPostApiResponse) {
                dismissProgressDialog()
                showMessageText( getString(R.string.step_updated_successfully))
                resumePending = true
                if (!stateSaved) navigateBack()
            }

            override fun onError(message: String?) {
                showError(message)
                dismissProgressDialog()
            }
        }

        showProgressDialog()
        setUploadingTitle("Uploading")
        val repository = StepDataRepository(context)
        repository.setResponseListener(stepPostCallback)
        // Edits go through submitStepAlternate with a body that carries step_id, while new steps
        // use submitStep.
        repository.submitStepAlternate(buildUpdateStepBody(stepData))
    }


    private fun navigateBack() {
        try {
            // popBackStack can throw once the state is saved; such exceptions are only logged.
            requireActivity().supportFragmentManager.popBackStack()
        } catch (e: Exception) {
            Timber.d("Exception caught during navigate to back %s", e.message)
        }
    }

    private fun buildNewStepBody(): StepPostBody {
        val stepBody = StepPostBody()
        stepBody.tour_id =  tour.tour_id
        stepBody.step_title = stepTitle
        stepBody.step_description = stepDescription
        stepBody.step_image = 0
        stepBody.step_type = "video"
        stepBody.step_settings = "{}"
        stepBody.step_screen = 0
        stepBody.step_url = "https://google.com"
        stepBody.step_audio = "https://google.com"
        stepBody.step_audio_text = stepTitle
        stepBody.setStep_video_id(stepVideoId)
        // New steps go to the end of the tour, for example a tour with 3 steps gets step_order 4.
        stepBody.step_order = tour.steps.size + 1
        return stepBody
    }

    private fun buildUpdateStepBody(stepData: TourSteps): StepPostBody {
        val stepBody = StepPostBody()
        stepBody.tour_id = stepData.tour_id.toInt()
        stepBody.step_id = stepData.step_id
        stepBody.step_title = stepTitle
        stepBody.step_image = 0
        stepBody.step_description = stepDescription
        stepBody.step_type = "video"
        stepBody.step_settings = "{}"
        stepBody.step_screen = 0
        stepBody.step_url = "https://google.com"
        stepBody.step_audio = "https://google.com"
        stepBody.step_audio_text = stepTitle
        var videoId = stepVideoId
        // Zero means no new video was uploaded in this session, so the step's existing step_video
        // id is sent again.
        if(videoId == 0) videoId = stepData.step_video.toInt()
        stepBody.setStep_video_id(videoId)
        // The step keeps its current position; only the title, description and video may change.
        stepBody.step_order = stepData.step_order.toInt()
        return stepBody
    }

    private fun downloadVideo(fileUrl: String){
        val fileUrlCallback = object : FileUrlCallback {
             // A null URL only closes the dialog; otherwise the downloaded file is passed to the
             // trimmer.
             override fun onFileUrlReady(s: String?) {
                hideProgressDialog()
                s?.let { compressVideo(it) }
            }

            // onFinished is handled as a failure path and always shows the generic error.
            override fun onFinished() {
                hideProgressDialog()
                showError(getString(R.string.some_thing_went_wrong))
            }
        }
        showProgressDialogOnce()
        setProgressMessage(getString(R.string.ipsdk_please_wait))
        val repository = VideoStepRepository(context)
        repository.setVideoDownloadListener(fileUrlCallback)
        repository.downloadVideo(context, fileUrl)
    }
}
