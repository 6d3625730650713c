/*
 * Lets a user write a tutorial step (a description plus a width and a height), attach either a
 * video or a banner image, and then create or update that step on the server. onCreateView builds
 * the repositories and onViewCreated wires the views; if setTourSteps supplied a step, the
 * fragment fills the form from it and works in edit mode. Pressing save runs submitStep, which
 * picks one of three paths. A local video goes through uploadVideo, uploadFileInBlocks,
 * waitForBlockUploads and commitBlockList. A local image goes through uploadImage and
 * onImageUploaded. Anything else posts straight away, and all three paths end in saveNewStep or
 * updateStep. The paths share mutable state: videoPath and imagePath, the server ids fileId and
 * imageId, and the byte counters that VideoUploadSubscribe advances. stateSaved and isSaved hold
 * back navigation after onSaveInstanceState until the next onResume.
 */
package org.zenvenix.creator.feature.tutorial.createTurorial.view

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException

import GarroNia.OPEN_BRACE.AppUtil
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.ImageLoader
import GarroNia.OPEN_BRACE.FileUrlCallback
import GarroNia.OPEN_BRACE.ImagePickerHelper
import GarroNia.OPEN_BRACE.ProgressListener
import GarroNia.OPEN_BRACE.StepImageUploadCallback
import GarroNia.OPEN_BRACE.StepPostCallback
import GarroNia.OPEN_BRACE.UploadInfoCallback
import GarroNia.OPEN_BRACE.VideoCompressor
import GarroNia.OPEN_BRACE.VideoPlayerFactory
import GarroNia.OPEN_BRACE.VideoUploadCallback

import org.zenvenix.creator.R
import org.zenvenix.creator.feature.ftpFileUpload.UploadFileUtils
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.postStep.StepDataRepository
import org.zenvenix.creator.feature.uploadImage.UploadImageRepository
import org.zenvenix.creator.feature.videoStep.fragment.repository.VideoStepRepository
import org.zenvenix.creator.feature.videoTrimmer.CompressOption
import org.zenvenix.creator.restapi.model.StepImageUploadData
import org.zenvenix.creator.restapi.model.StepPostApiResponse
import org.zenvenix.creator.restapi.model.StepPostBody
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.restapi.model.TutorialStepSettings
import org.zenvenix.creator.restapi.model.UploadInfo
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.restapi.model.VideoUploadResponse
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil
import org.zenvenix.creator.util.ProgressDialogUtil

import rx.Observable
import rx.Subscriber
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.FuncN

import timber.log.Timber

/**
 * Implements Player.Listener so onPlayerStateChanged receives playback states once
 * addPlayerListener registers it. Implements StepImageUploadCallback so uploadImageRepository
 * reports image upload results back here.
 */
class IPSDKCreateTutorialStepFragment : BaseFragment(), Player.Listener,StepImageUploadCallback {

    private lateinit var descriptionEditText: AppCompatEditText
    private lateinit var descriptionCountView: AppCompatTextView
    private lateinit var saveButton: AppCompatButton
    private lateinit var root: View
    private lateinit var videoContainer: ConstraintLayout
    private lateinit var videoUploadingContainer: ConstraintLayout
    private lateinit var tutorialDeleteImageView: AppCompatImageView
    private lateinit var playerView: PlayerView
    private lateinit var toolbar: Toolbar
    /**
     * Created by setupVideoPlayer and set back to null by releasePlayer, so every use goes through
     * a null-safe call.
     */
    private var player: SimpleExoPlayer? = null
    private lateinit var progressBar: ProgressBar
    /**
     * No code here reassigns this single-space value; it is sent as both step_title and
     * step_audio_text in every request body.
     */
    private var tutorialTitleString = " "
    /**
     * Trimmed description kept in sync by descriptionWatcher and the save click; validateInputs
     * checks this field, not the EditText, so it must be updated before validation runs.
     */
    private var tutorialDescriptionString = ""
    /**
     * Holds either a local file path or a remote URL; isLocalPath on this value decides whether
     * submitStep uploads the video before posting.
     */
    private var videoPath : String? = null
    /**
     * Same rule as videoPath; after a successful upload onImageUploaded replaces it with the
     * server's image_path.
     */
    private var imagePath : String? = null
    private lateinit var context: Context
    private lateinit var userData: User
    private lateinit var appSessionManager: AppSessionManager
    private lateinit var videoInfoRepo: VideoStepRepository
    private lateinit var loader: Dialog
    /**
     * Size of the video in bytes as reported by available() at the start of uploadFileInBlocks;
     * the divisor for the upload percentage in UploadResponseCallback.
     */
    private var totalBytes = 0
    /**
     * Incremented by each finished block in UploadResponseCallback, so it rises from 0 towards
     * totalBytes.
     */
    private var uploadedBytes = 0
    private var numberOfBlock = 0
    private lateinit var fileStreamReader: BufferedInputStream
    private lateinit var fileStream: InputStream
    /**
     * Base64 block ids in the order the blocks were read; waitForBlockUploads emits this same
     * list, and commitBlockList sends it in that order.
     */
    private var mBlockIdList = ArrayList<String>()
    private var blockSize = 0
    /**
     * One deferred upload per block, in the same order as mBlockIdList; rebuilt from empty on
     * every call to uploadFileInBlocks.
     */
    private var blockListObservable : ArrayList<Observable<VideoUploadResponse>> = ArrayList()
    private lateinit var tourPostTour: TourPostTour
    /**
     * Null means a new step is being created; non-null switches the form, toolbar title and save
     * path to update mode.
     */
    private var tourStepsData: TourSteps? = null
    /**
     * Server id of the uploaded video; 0 means no video, and buildStepSettingsJson uses that to
     * pick the step type.
     */
    private var fileId  =0
    /**
     * Server id of the banner image; 0 means no image, and a non-zero value takes precedence over
     * fileId when the step type is chosen.
     */
    private var imageId =0
    /**
     * True from onSaveInstanceState until the next onResume. While it is set, the save callbacks
     * skip navigateBack, and onResume performs the pop instead.
     */
    private var stateSaved = false
    private var isSaved = false
    /**
     * Either "image" or "video"; set before a picker is launched because the permission paths read
     * it later to decide which picker to open.
     */
    private var type = "image"
    private lateinit var uploadImageRepository: UploadImageRepository
    /**
     * Despite the name, the characters in this string are the ones specialCharFilter blocks from
     * the width and height fields.
     */
    private val allowedSpecialChars = ".-,_ "

    /**
     * Once true it stays true for the life of the fragment; onBackPressed uses it to choose
     * between the discard dialog and a plain pop.
     */
    private var isDataChanged = false
    /**
     * Last seen text of the height field, used to tell a user edit apart from the value written by
     * loadExistingStep.
     */
    private var previousHeightText = ""
    private var previousWidthText = ""

    /**
     * Must run before any showLoader, dismissProgress, showProgressDialog, hideProgress or
     * setUploadingMessage call, because loader is lateinit. Being non-cancelable, the dialog
     * cannot be dismissed by the user while an upload is running.
     */
    private fun initProgressDialog() {
        loader = ProgressDialogUtil.create(context)
        loader.setCancelable(false)
    }

    /**
     * Same check-then-show as showProgressDialog; guarding on isShowing lets overlapping upload
     * steps call it repeatedly without stacking dialogs.
     */
    private fun showLoader(){
        if (!loader.isShowing) {
            loader.show()
        }
    }
    private fun dismissProgress(){
        if (loader.isShowing){
            loader.dismiss()
        }
    }

    /**
     * Called from onViewCreated, where the fragment's view property already returns the inflated
     * root, so the view?.findViewById calls below resolve.
     */
    private fun bindViews(root: View) {
        descriptionEditText = root.findViewById(R.id.edt_createTutorialScreen_TutorialDesc)
        descriptionCountView = root.findViewById(R.id.tv_createTutorialScreen_TutorialLabelCount)
        saveButton = root.findViewById(R.id.btCreate)
        videoContainer = root.findViewById(R.id.cv_createVideoContainer)
        videoUploadingContainer = root.findViewById(R.id.cl_videoStep_uploadingProgressContainer)
        playerView = root.findViewById(R.id.epv_video_step_player)
        toolbar = root.findViewById(R.id.toolbar)
        progressBar = root.findViewById(R.id.progress_bar)
        tutorialDeleteImageView = root.findViewById(R.id.iv_createVideo_delete)
        // uploadImageRepository is created in onCreateView, which runs before this method, and its
        // results arrive in onImageUploaded and onImageUploadError.
        uploadImageRepository.setUploadImageResponseInterface(this)
        setupListeners()
        // The LengthFilter caps each field at three characters, so the largest accepted entry is
        // 999 and the range checks stay within Int.
        view?.findViewById<AppCompatEditText>(R.id.edtTutorialModelWidth)
            ?.filters = arrayOf<InputFilter>(specialCharFilter, InputFilter.LengthFilter(3))
        view?.findViewById<AppCompatEditText>(R.id.edtTutorialModelHeight)
            ?.filters = arrayOf<InputFilter>(specialCharFilter, InputFilter.LengthFilter(3))

        view?.findViewById<AppCompatEditText>(R.id.edtTutorialModelWidth)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // In create mode every change marks the form dirty. In edit mode, the setText from
                // loadExistingStep arrives while previousWidthText is still empty, so it only
                // records the loaded value. For example, loaded "90" gives previousWidthText "90"
                // with no change flagged; a later edit to "9" differs and calls onDataChanged.
                override fun afterTextChanged(s: Editable?) {
                    if (s.toString().trim().length > 0) {
                        // Valid widths are 80 to 100 inclusive; the error label shows for values
                        // such as "79" or "101".
                        if (!isWidthValid(s.toString())){
                            view?.findViewById<AppCompatTextView>(R.id.tvErrorWidth)?.visibility =
                                View.VISIBLE
                        } else {
                            view?.findViewById<AppCompatTextView>(R.id.tvErrorWidth)?.visibility =
                                View.GONE
                        }
                        validateInputs()
                    }

                    if (tourStepsData==null) {
                        previousWidthText = s.toString()
                        onDataChanged()
                    }

                    if (previousWidthText.isNotEmpty()) {
                        if (previousWidthText != s.toString()){
                            onDataChanged()
                        }
                    }
                    previousWidthText = s.toString()
                }
            })

        view?.findViewById<AppCompatEditText>(R.id.edtTutorialModelHeight)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // Same tracking as the width field, with the valid height range being 60 to
                    // 100.
                    if (s.toString().length > 0) {
                        if (!isHeightValid(s.toString())){
                            view?.findViewById<AppCompatTextView>(R.id.tvErrorHeight)?.visibility =
                                View.VISIBLE
                        } else {
                            view?.findViewById<AppCompatTextView>(R.id.tvErrorHeight)?.visibility =
                                View.GONE
                        }
                        validateInputs()
                    }

                    if (tourStepsData==null) {
                        previousHeightText = s.toString()
                        onDataChanged()
                    }

                    if (previousHeightText.isNotEmpty()) {
                        if (previousHeightText != s.toString()){
                            onDataChanged()
                        }
                    }
                    previousHeightText = s.toString()
                }
            })
    }

    // Rejects any input that is one of the characters in allowedSpecialChars
    private val specialCharFilter = InputFilter { source, _, _, _, _, _ ->
        if (source != null && allowedSpecialChars.contains("" + source)) {
            ""
        } else {
            // Returning null keeps the typed text, while returning "" drops it. The check treats
            // the whole source as one string: a single "." or a pasted "-," is dropped, but "5."
            // is kept because it is not a substring of allowedSpecialChars.
            null
        }
    }

    /**
     * Blank input gives false; otherwise the number must lie in 60..100. For example, "59" gives
     * false and "60" gives true.
     */
    private fun isHeightValid(numStr: String): Boolean {
        var ans = false
        if (numStr.trim().length > 0) {
            val num = numStr.toInt()
            if (num in 60..100) {
                ans = true
            } else {
                ans= false
            }
        } else {
            ans= false
        }
        return ans
    }

    /**
     * Same shape as isHeightValid with the range 80..100. For example, "80" gives true and "79"
     * gives false.
     */
    private fun isWidthValid(numStr: String): Boolean {
        var ans= false
        if (numStr.trim().length > 0) {
            val num = numStr.toInt()
            if (num in 80..100) {
                ans = true
            } else {
                ans= false
            }
        } else {
            ans= false
        }
        return ans
    }


    /**
     * With a non-empty path the player is built; otherwise the view falls back to the uploading
     * placeholder.
     */
    private fun setupVideoPreview() {
        if (!this.videoPath.isNullOrEmpty()) {
            setupVideoPlayer()
        } else {
            showUploadingState()
        }
    }

    /**
     * Video mode: the player and its container are shown and the still banner is hidden, so only
     * one kind of media is visible at a time.
     */
    private fun showVideoPlayer() {
        playerView.visibility = View.VISIBLE
        videoUploadingContainer.visibility = View.GONE
        tutorialDeleteImageView.visibility = View.VISIBLE

        requireView().findViewById<AppCompatImageView>(R.id.ivImageBanner).visibility = View.GONE
        view?.findViewById<ConstraintLayout>(R.id.cv_createVideoContainer)?.visibility =
            View.VISIBLE
        view?.findViewById<ConstraintLayout>(R.id.clTutorialBannerContainer)?.visibility =
            View.VISIBLE
    }

    /**
     * Image mode is the mirror of showVideoPlayer: the banner is shown and the video container is
     * hidden.
     */
    private fun showImageBanner() {
        videoUploadingContainer.visibility = View.GONE
        tutorialDeleteImageView.visibility = View.VISIBLE

        requireView().findViewById<AppCompatImageView>(R.id.ivImageBanner).visibility = View.VISIBLE
        view?.findViewById<ConstraintLayout>(R.id.cv_createVideoContainer)?.visibility =
            View.GONE
        view?.findViewById<ConstraintLayout>(R.id.clTutorialBannerContainer)?.visibility =
            View.VISIBLE
    }

    /**
     * Hides the player and the delete icon; also used as the reset state when the attached media
     * is deleted.
     */
    private fun showUploadingState() {
        tutorialDeleteImageView.visibility = View.GONE
        playerView.visibility = View.GONE
        videoUploadingContainer.visibility = View.VISIBLE
    }

    private fun setupListeners() {

        descriptionEditText.addTextChangedListener(descriptionWatcher)

        saveButton.setOnClickListener {
            // Re-reads the field on click so the latest trimmed text is used even if the watcher
            // has not stored it.
            tutorialDescriptionString = descriptionEditText.text.toString().trim()
            submitStep()
        }


        view?.findViewById<AppCompatTextView>(R.id.tvTutorialUploadVideo)?.setOnClickListener {
            // type must be set before the picker is launched, because checkStoragePermission and
            // permissionLauncher branch on it.
            type = "video"
            // Has no effect when no player exists yet; otherwise it pauses the current preview and
            // listens for its states.
            addPlayerListener()
            launchVideoPicker()
        }

        view?.findViewById<AppCompatTextView>(R.id.tvTutorialUploadBanner)?.setOnClickListener {
            type = "image"
            showBannerUploadPrompt()
            launchImagePicker()
        }

        // Clearing both ids to 0 makes the next save describe a text-only step; releasePlayer
        // frees the decoder held by the preview.
        tutorialDeleteImageView.setOnClickListener {
            showUploadingState()
            videoPath = null
            imagePath = null
            fileId = 0
            imageId = 0
            hideProgressBar()
            releasePlayer()
            showBannerUploadPrompt()
        }
    }

    /**
     * Runs only in edit mode. It parses step_settings as TutorialStepSettings JSON, fills the
     * fields (which fires their watchers), and then restores either the image or the video preview
     * according to stepType.
     */
    private fun loadExistingStep() {
        tourStepsData?.let { step ->
            descriptionEditText.setText(step.step_description)
            saveButton.setText(R.string.ipsdk_update)
            val gson = Gson()
            val tutorialStepSettings =gson.fromJson(step.step_settings, TutorialStepSettings::class.java)
            view?.findViewById<AppCompatEditText>(R.id.edtTutorialModelHeight)?.setText(tutorialStepSettings.stepHeight)
            view?.findViewById<AppCompatEditText>(R.id.edtTutorialModelWidth)?.setText(tutorialStepSettings.stepWidth)
            validateInputs()
            if ("image" == tutorialStepSettings.stepType) {
                // The stored id is kept in imageId so that a save without new media sends the same
                // image again.
                imageId = step.step_image.toInt()
            } else if ("video" == tutorialStepSettings.stepType) {
                fileId = step.step_video.toInt()
            }
            showBannerUploadPrompt()
            if (imageId !=0 ) {
                hideBannerUploadPrompt()
                showImageBanner()
                requireView().findViewById<AppCompatImageView>(R.id.ivImageBanner).visibility = View.VISIBLE
                showProgressBar()
                // The image is fetched from the stored URL with the current user's CDN signature
                // appended; the spinner stays up until the bitmap arrives.
                val url = step.image_url + appSessionManager.user.getCdnSignature()
                ImageLoader.instance.load(context, url, object : ImageLoader.ImageLoadCallback{
                    override fun onLoaded(bitmap: Bitmap) {
                        hideProgressBar()
                        view?.findViewById<AppCompatImageView>(R.id.ivImageBanner)?.setImageBitmap(bitmap)
                    }

                })
            }
            if(fileId!=0) {
                // videoPath becomes the signed remote URL; isLocalPath returns false for it, so
                // saving without a new pick skips the re-upload.
                val url = step.step_video_url + appSessionManager.user.getCdnSignature()
                setVideoUrl(url)
                hideBannerUploadPrompt()
                showVideoPlayer()
                setupVideoPlayer()
            }
        }
    }


    /**
     * SDK_INT greater than LOLLIPOP means API 22 and up, which goes through the storage permission
     * check; API 21 and below opens the picker directly.
     */
    private fun launchVideoPicker() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            checkStoragePermission()
        } else {
            ImagePickerHelper.launchVideoPicker(videoPickerLauncher)
        }
    }

    private fun launchImagePicker() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            checkStoragePermission()
        } else {
            ImagePickerHelper.launchImagePicker(context, false, imagePickerLauncher)
        }
    }

    /**
     * registerForActivityResult is a property initializer because it must be called before the
     * fragment reaches the created state; launching later would fail.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()
        ) { isPermissionGranted ->
            if (isPermissionGranted) {
                if (type == "video") { // Handle case when video picker is selected
                    ImagePickerHelper.launchVideoPicker(videoPickerLauncher)
                } else { // Handle case when image picker is selected
                    ImagePickerHelper.launchImagePicker(context, false, imagePickerLauncher)
                }
            } else {
                // notify user
                Toast.makeText(
                    requireContext(),
                    getString(R.string.pemission_settings),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    /**
     * There are three outcomes: permission already granted opens the picker for the current type;
     * a needed rationale shows a dialog whose OK button requests the permission; otherwise the
     * permission is requested at once.
     */
    private fun checkStoragePermission() {
        when {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
                    == PackageManager.PERMISSION_GRANTED -> {
                if (type == "video") { // Handle case when video picker is selected
                    ImagePickerHelper.launchVideoPicker(videoPickerLauncher)
                } else { // Handle case when image picker is selected
                    ImagePickerHelper.launchImagePicker(context, false, imagePickerLauncher)
                }
            }
            ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) -> requestPermissionWithRationale {
                permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            else -> permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * Only the positive button runs retry; cancel or dismiss leaves the permission unrequested.
     */
    private fun requestPermissionWithRationale(retry: (() -> Unit)? = null) {
        CommonUtil.instance.showConfirmDialog(context,
            this.getString(R.string.camera_strorage_permission_required),
            this.getString(R.string.ipsdk_ok),
            this.getString(R.string.ipsdk_cancel),
            DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    retry?.invoke()
                }
            })
    }


    /**
     * Resets the media area to the empty upload prompt and hides every preview and the delete
     * icon.
     */
    private fun showBannerUploadPrompt(){
        view?.findViewById<LinearLayoutCompat>(R.id.llBannerUploadContainer)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatImageView>(R.id.iv_createVideo_delete)?.visibility = View.GONE
        view?.findViewById<ConstraintLayout>(R.id.cv_createVideoContainer)?.visibility = View.GONE
        view?.findViewById<AppCompatImageView>(R.id.ivImageBanner)?.visibility = View.GONE
    }

    /**
     * Leaves the preview containers unchanged; callers show the right one afterwards.
     */
    private fun hideBannerUploadPrompt(){
        view?.findViewById<LinearLayoutCompat>(R.id.llBannerUploadContainer)?.visibility = View.GONE
        view?.findViewById<AppCompatImageView>(R.id.iv_createVideo_delete)?.visibility = View.VISIBLE
    }

    /**
     * Used for both images and videos when the reported size is zero megabytes.
     */
    private fun showCorruptImageDialog(){
        CommonUtil.instance.showConfirmDialog(
            context,
            getString(R.string.corrupt_file_validation_message),
            getString(R.string.ipsdk_ok),
            "",
            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        )
    }

    /**
     * The size is in megabytes. A size of exactly 0 is treated as corrupt; below 100 the video is
     * accepted; 100 or more is rejected. For example, 99.5 is accepted and 100.0 is rejected.
     */
    private fun handleVideoSelection(videoPath: String) {
        onDataChanged()
        val videoSize: Float = AppUtil.networkChecker.fileSizeMb(videoPath)
        if (videoSize==0f){
            this.showCorruptImageDialog()
            this.showBannerUploadPrompt()
        } else if (videoSize < 100){
            setVideoUrl(videoPath)
            setupVideoPreview()
            hideBannerUploadPrompt()
            stateSaved = false
        } else {
            this.showVideoSizeDialog()
            this.showBannerUploadPrompt()
        }
    }

    /**
     * Same checks as handleVideoSelection with a 5 MB limit. For example, 4.9 MB is previewed,
     * while 5.0 MB shows the size dialog and resets the prompt.
     */
    private fun handleImageSelection(imagePath: String){
        onDataChanged()
        val imageSize: Float = AppUtil.networkChecker.fileSizeMb(imagePath)
        if(imageSize==0f){
            this.showCorruptImageDialog()
            this.showBannerUploadPrompt()
        }else if (imageSize < 5){
            showImagePreview(imagePath)
            stateSaved  = false
        } else {
            this.showImageSizeDialog()
            this.showBannerUploadPrompt()
        }
    }

    /**
     * Stores the local path so submitStep later sees a local image and uploads it; the bitmap is
     * set when the loader calls back.
     */
    private fun showImagePreview(imagePath: String){
        view?.findViewById<AppCompatImageView>(R.id.ivImageBanner)?.visibility = View.VISIBLE
        hideBannerUploadPrompt()
        imagePath.also { this.imagePath = it }
        ImageLoader.instance.load(context, imagePath, object : ImageLoader.ImageLoadCallback{
            override fun onLoaded(bitmap: Bitmap) {
                view?.findViewById<AppCompatImageView>(R.id.ivImageBanner)?.setImageBitmap(bitmap)
            }

        })
    }

    private fun onDataChanged(){
        isDataChanged = true
    }

    private fun showImageSizeDialog() {
        CommonUtil.showAlertDialog(
            context,
            getString(R.string.ipsdk_video_upload_failed),
            getString(R.string.image_size_validation_message),
            getString(R.string.ipsdk_ok),
            "",
            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        )
    }

    private fun showVideoSizeDialog() {
        CommonUtil.showAlertDialog(
            context,
            getString(R.string.ipsdk_video_upload_failed),
            getString(R.string.video_size_validation_message),
            getString(R.string.ipsdk_ok),
            "",
            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        )
    }

    /**
     * The output goes to the app cache directory; the compressed result comes back through
     * videoTrimLauncher.
     */
    private fun compressAndTrimVideo(videoPath: String) {
        val directory = ContextWrapper(getContext()).cacheDir
        addPlayerListener()
        VideoCompressor.instance.from(videoPath).setCompressEnabled(true)
            .setOption(CompressOption(3))
            .setOutputDir(directory.path).start(requireActivity(), videoTrimLauncher)
    }
    /**
     * On RESULT_OK the compressed file path replaces videoPath, and the old player is released
     * before a new one is built on the new file.
     */
    private var videoTrimLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        val data = it.data
        if (it.resultCode == Activity.RESULT_OK && data != null) {
            val parsePathUri = Uri.parse(VideoCompressor.instance.getPathFromIntent(data))
            if (parsePathUri != null) {
                setVideoUrl(parsePathUri.path.toString())
                releasePlayer()
                setupVideoPlayer()
            }
        }
    }

    /**
     * Requires the host to be IPSDKHomeDialogActivity, since the cast throws otherwise; the
     * activity's own action bar is hidden in favour of this toolbar.
     */
    private fun setupToolbar() {
        (requireActivity() as IPSDKHomeDialogActivity).supportActionBar?.hide()
        toolbar.navigationIcon = resources.getDrawable(R.drawable.icsdk_ic_back_arrow)
        if (tourStepsData != null) {
            view?.findViewById<AppCompatTextView>(R.id.tv_toolbar_title)
                ?.setText(R.string.icsdk_update_tutorial)
        } else {
            view?.findViewById<AppCompatTextView>(R.id.tv_toolbar_title)
                ?.setText(R.string.icsdk_create_tutorial)
        }
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

    }


    /**
     * Nothing is sent unless validateInputs passes and the device is online. The video path is
     * checked first, then the image, and only when neither is local is the step posted directly.
     * For example, editing a step that keeps its remote video URL goes straight to updateStep.
     */
    private fun submitStep() {
        if (validateInputs()) {
            if(AppUtil.networkChecker.isConnected(requireActivity())){
                if (videoPath != null && isLocalPath(videoPath!!)){
                    uploadVideo()
                } else if (imagePath!=null && isLocalPath(imagePath!!)){
                    uploadImage(imagePath)
                } else{
                    tourStepsData?.let { updateStep(it) } ?: saveNewStep()
                }
            } else {
                CommonUtil.instance.showOkAlert(context, getString(R.string.no_internet_message))
            }

        }
    }

    /**
     * The whole file becomes the request body with an image/png media type. The result comes back
     * asynchronously through onImageUploaded or onImageUploadError.
     */
    private fun uploadImage(img: String?) {
        if (img != null) {
            val file = File(img)
            val data = file.asRequestBody("image/png".toMediaTypeOrNull())
            val isConnected = AppUtil.networkChecker.isConnected(context)
            if (isConnected) {
                showProgressDialog()
                uploadImageRepository.uploadImage(data, "")
            } else {
                Toast.makeText(context, getString(R.string.no_internet_message), Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * The listener must be registered before fetchVideoInfo, because the response sets fileId and
     * starts the block upload. videoBaseUrl is expected to already carry a query string, since the
     * block and commit URLs append their parameters with "&".
     */
    private fun uploadVideo() {
        showLoader()
        videoInfoRepo.setVideoInformationListener(object : UploadInfoCallback{
            override fun onUploadInfo(videoData: UploadInfo?) {
                if(videoData!=null){
                    fileId = videoData.fileId?.toInt()!!
                    videoPath?.let {
                        Timber.e("Utl " + videoData.fileUrl + appSessionManager.user.getCdnSignature())
                        // The upload target is fixed to Azure, so the FTP branch never runs
                        if ("azure" == "ftp"){
                            val uploadFileUtils = UploadFileUtils(context)
                            uploadFileUtils.setFileUploadListener(uploadCallback)
                            uploadFileUtils.uploadFile(it, videoData.fileId!!, "video/mp4")
                        } else {
                            uploadFileInBlocks(it, videoData.videoBaseUrl)
                        }

                    }
                }
            }

            override fun onError(error: String?) {
                showError(error)
                dismissProgress()
            }

        })
        videoInfoRepo.fetchVideoInfo("video", "video/mp4", userData.organizationId)
    }

    /**
     * Reached only from the FTP branch in uploadVideo; on completion it posts the step in the
     * current mode.
     */
    private val uploadCallback = object : UploadFileUtils.UploadListener {
        override fun onUploadComplete() {
            if(tourStepsData!=null){
                tourStepsData?.let { updateStep(it) }
            } else {
                saveNewStep()
            }
        }

        override fun onUploadFailed(message: String?) {
            showUploadError()
        }

    }
    /**
     * Updates the character counter on every keystroke; afterTextChanged applies the same change
     * tracking as the width field and then re-validates.
     */
    private val descriptionWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // The counter text is the current length followed by the ipsdk_slash_250 string, so 12
            // characters produce "12" plus that suffix.
            val currentText = s?.length.toString() + getString(R.string.ipsdk_slash_250)
            descriptionCountView.text = currentText
            CommonUtil.instance.updateCounterColor(context, s.toString()
            ,descriptionCountView,Constants.maxDescriptionLength)
        }

        override fun afterTextChanged(s: Editable?) {
            if (tourStepsData == null) {
                tutorialDescriptionString =
                    descriptionEditText.text.toString().trim()
                onDataChanged()
            }
            if (tutorialDescriptionString.isNotEmpty()){
                if (tutorialDescriptionString != descriptionEditText.text.toString().trim()){
                    onDataChanged()
                }
            }
            tutorialDescriptionString =
                descriptionEditText.text.toString().trim()
            validateInputs()
        }
    }

    /**
     * Returns true only when the description is non-empty, the width is in 80..100 and the height
     * is in 60..100, and enables the save button to match. For example, "Intro" with width "90"
     * and height "59" gives false.
     */
    private fun validateInputs(): Boolean {
        if (tutorialDescriptionString.isEmpty()){
            setSaveButtonEnabled(false)
            return false
        } else {
            val widthField = requireView().findViewById<AppCompatEditText>(R.id.edtTutorialModelWidth)
            if(isWidthValid(widthField.text.toString())){
                val heightField = requireView().findViewById<AppCompatEditText>(R.id.edtTutorialModelHeight)
                if(isHeightValid(heightField.text.toString())){
                    setSaveButtonEnabled(true)
                    return true
                }else {
                    setSaveButtonEnabled(false)
                    return false
                }
            } else {
                setSaveButtonEnabled(false)
                return false
            }

        }
    }

    /**
     * A disabled button is also dimmed to 30% opacity, so its state is visible as well as
     * enforced.
     */
    private fun setSaveButtonEnabled(isEnable: Boolean) {
        if (isEnable) {
            view?.findViewById<AppCompatButton>(R.id.btCreate)?.setEnabled(true);
            view?.findViewById<AppCompatButton>(R.id.btCreate)?.setAlpha(1f);
        } else {
            view?.findViewById<AppCompatButton>(R.id.btCreate)?.setEnabled(false);
            view?.findViewById<AppCompatButton>(R.id.btCreate)?.setAlpha( .3f)
        }
    }

    /**
     * Builds a fresh player on every call, so callers that already have one release it first. Any
     * exception is logged and swallowed, which leaves the player view visible without playback.
     */
    private fun setupVideoPlayer() {
        try {
            showVideoPlayer()
            videoContainer.clipToOutline = true
            videoUploadingContainer.clipToOutline = true
            player = VideoPlayerFactory.createPlayer(context, playerView)
            player?.let {
                val uri = Uri.parse(videoPath)
                VideoPlayerFactory.initializePlayer(uri, context, it, object : ProgressListener{
                    override fun onBuffering() {
                        showProgressBar()
                    }

                    override fun onReady() {
                        hideProgressBar()
                    }

                    override fun onEnded() {
                        hideProgressBar()
                    }

                    override fun onIdle() {
                        hideProgressBar()
                    }
                })
            }
        } catch (e: Exception) {
            if (CommonUtil.debugLogging) Timber.e("exception caught during player init %s", e.message)
        }
    }

    private fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    /**
     * Nulling the field after release makes repeated calls harmless.
     */
    private fun releasePlayer() {
        player?.let {
            it.release()
            player = null
        }
    }

    /**
     * Pauses playback and registers this fragment for state changes; does nothing while player is
     * null.
     */
    private fun addPlayerListener() {
        player?.let {
            it.playWhenReady = false
            it.addListener(this)
            it.playbackState
        }
    }

    private fun removePlayerListener() {
        player?.let {
            it.playWhenReady = false
            it.playbackState
            it.removeListener(this)
        }
    }

    /**
     * Shows the spinner while buffering and hides it when ready, ended or in any other state; the
     * idle state leaves it as it is.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {

            Player.STATE_BUFFERING -> showProgressBar()
            Player.STATE_READY -> hideProgressBar()

            Player.STATE_ENDED -> {
                hideProgressBar()
            }

            Player.STATE_IDLE -> {
            }
            else -> hideProgressBar()

        }
    }

    /**
     * Any string not starting with "http" counts as local, including content paths; "https" URLs
     * also start with "http" and count as remote.
     */
    fun isLocalPath(url: String): Boolean {
        var ans = false
        ans = if(url.startsWith("http")) {
            false
        } else {
            true
        }
        return ans
    }

    /**
     * Left-pads with zeros up to length. For example, padNumber(7, 6) gives "000007"; a number
     * that is already longer is returned unchanged.
     */
    fun padNumber(number: Int, length: Int): String {
        val StringNumber = number.toString()
        var StringLength = StringNumber.length
        var tempNumber = StringNumber
        while (StringLength < length) {
            tempNumber = "0$tempNumber"
            StringLength++
        }
        return tempNumber
    }

    /**
     * Reads the whole file into 512 KB chunks held in memory, giving each chunk a base64 id and a
     * deferred upload. For example, a 1,258,291-byte file yields blocks of 524,288, 524,288 and
     * 209,715 bytes. Read errors are logged only.
     */
    private fun uploadFileInBlocks(srcFileName: String, blobUrl: String) {
        mBlockIdList = ArrayList()
        blockListObservable = ArrayList<Observable<VideoUploadResponse>>()
        totalBytes = 0
        uploadedBytes = 0
        numberOfBlock = 0
        blockSize = 0
        try {
            fileStream = FileInputStream(srcFileName)
            fileStreamReader = BufferedInputStream(fileStream)
            totalBytes = fileStreamReader.available()
            while (fileStreamReader.available() > 0) {
                // Blocks are at most 512 KB
                val bufferSize = 524288
                val cnt = if (fileStreamReader.available() <= bufferSize) {
                    fileStreamReader.available()
                } else {
                    bufferSize
                }
                val buffer = ByteArray(cnt)
                fileStreamReader.read(buffer, 0, cnt)
                // "Block-" plus six digits makes every id 12 characters before encoding and 16
                // after, which holds for up to 999,999 blocks.
                val blockId = "Block-" + padNumber(mBlockIdList.size, 6)
                val base64BlockId = Base64.encodeToString(blockId.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
                numberOfBlock++
                if (CommonUtil.debugLogging) Timber.e("%s", numberOfBlock.toString())
                mBlockIdList.add(base64BlockId)
                val observable = createBlockUploadObservable(blobUrl, buffer, base64BlockId)
                blockListObservable.add(observable)
            }
            fileStreamReader.close()
            waitForBlockUploads(blobUrl, blockListObservable)
        } catch (ex: FileNotFoundException) {
            if (CommonUtil.debugLogging) Timber.e("Exception caught while preparing chunks ==>> %s", ex.message)
        } catch (ex: UnsupportedEncodingException) {
            if (CommonUtil.debugLogging) Timber.e("Exception caught while preparing chunks ==>> %s", ex.message)
        } catch (ex: IOException) {
            if (CommonUtil.debugLogging) Timber.e("Exception caught while preparing chunks ==>> %s", ex.message)
        }
    }

    /**
     * zip subscribes to every block upload and emits once, after each has produced one response.
     * The combiner ignores those responses and passes on mBlockIdList in read order. If any block
     * fails, the zip ends with an error, so showUploadError runs and the observer's onError hides
     * the loader.
     */
    private fun waitForBlockUploads(blobUrl: String, list: ArrayList<Observable<VideoUploadResponse>>) {
        showLoader()
        Observable.zip(list, FuncN<ArrayList<String>> {
            mBlockIdList
        })
            .doOnError { showUploadError() }
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(createBlockListObserver(blobUrl))
    }

    /**
     * The message depends on connectivity at the moment of failure: offline shows the no-internet
     * text, otherwise a generic error.
     */
    private fun showUploadError() {
        if(AppUtil.networkChecker.isConnected(requireActivity())){
            CommonUtil.instance.showOkAlert(context,getString(R.string.some_thing_went_wrong))
        } else {
            CommonUtil.instance.showOkAlert(context, getString(R.string.no_internet_message))
        }
        hideProgress()
    }

    /**
     * onNext starts the commit request and hides the loader right away; saveNewStep or updateStep
     * shows it again once the commit succeeds.
     */
    private fun createBlockListObserver(blobUrl: String): Observer<ArrayList<String>> {
        return object : Observer<ArrayList<String>> {
            override fun onNext(response: ArrayList<String>) {
                commitBlockList(blobUrl, response)
                hideProgress()
            }

            override fun onCompleted() {}

            override fun onError(e: Throwable) {
                if (CommonUtil.debugLogging) Timber.d("onError : ${e.message}")
                hideProgress()
            }
        }
    }

    /**
     * Builds the block list XML in order. For example, two ids give
     * "<BlockList><Latest>id0</Latest><Latest>id1</Latest></BlockList>" after the XML header. The
     * list is sent to the blob URL with comp=blocklist, using a new repository so only this
     * callback receives the result. Success posts the step using fileId from uploadVideo.
     */
    fun commitBlockList(blobUrl: String, mBlockIdList: ArrayList<String>) {
        val callback = object : VideoUploadCallback{
            override fun onVideoUploaded(videoUploadResponse: VideoUploadResponse?) {
                if(tourStepsData!=null){
                    tourStepsData?.let { updateStep(it) }
                } else {
                    saveNewStep()
                }
            }
            override fun onError(error: String?) {
                hideProgress()
                dismissProgress()
                showError(error)
            }
        }
        var blockListXml = "<?xml version='1.0' ?><BlockList>"
        for (block in mBlockIdList) blockListXml += "<Latest>$block</Latest>"
        blockListXml += "</BlockList>"
        val blobUrlWithSAS = "$blobUrl&comp=blocklist"
        val commitBlockListBody =
            RequestBody.create("".toMediaTypeOrNull(), blockListXml)
        videoInfoRepo = VideoStepRepository(context)
        videoInfoRepo.setVideoUploadListener(callback)
        videoInfoRepo.uploadVideo(blobUrlWithSAS,commitBlockListBody,true)
    }


    /**
     * The !! operators assume non-null arguments, which uploadFileInBlocks always supplies; the
     * doOnError step runs UploadErrorAction on each failing block.
     */
    private fun createBlockUploadObservable(
        absoluteUri: String?, buffer: ByteArray?, blockIdBase64: String?
    ): Observable<VideoUploadResponse> {
        // Observable.create defers the work until subscription. No block is sent until
        // waitForBlockUploads subscribes on the main thread.
        return Observable.create(VideoUploadSubscribe(this,buffer!!,absoluteUri!!,blockIdBase64!!)).doOnError(
            UploadErrorAction
        )
    }


    /**
     * Requires setTourPost to have been called, since buildNewStepBody reads the lateinit
     * tourPostTour. On success it marks isSaved and pops back, unless state has already been
     * saved.
     */
    private fun saveNewStep() {
        val callback = object : StepPostCallback {

            override fun onSuccess(response: StepPostApiResponse) {
                dismissProgress()
                val message = getString(R.string.step_added_successfully)
                showMessage(message)
                isSaved = true
                if(!stateSaved) {
                    navigateBack()
                }
            }

            override fun onError(message: String?) {
                showError(message)
                dismissProgress()
            }
        }
        showLoader()
        showStatus("Uploading")
        val dataRepo = StepDataRepository(context)
        dataRepo.setResponseListener(callback)
        dataRepo.submitStep(buildNewStepBody())
    }

    /**
     * Same flow as saveNewStep, but it goes through submitStepAlternate with the stored step's id
     * and order.
     */
    private fun updateStep(stepData: TourSteps) {
        val callback = object : StepPostCallback {
            override fun onSuccess(response: StepPostApiResponse) {
                dismissProgress()
                val message = getString(R.string.step_updated_successfully)
                showMessage(message)
                isSaved = true
                if(!stateSaved) {
                    navigateBack()
                }
            }

            override fun onError(message: String?) {
                showError(message)
                dismissProgress()
            }
        }
        showLoader()
        showStatus("Uploading")
        val dataRepo = StepDataRepository(context)
        dataRepo.setResponseListener(callback)
        dataRepo.submitStepAlternate(buildUpdateStepBody(stepData))
    }

    /**
     * Any exception from popBackStack is logged and swallowed, so the screen simply stays.
     */
    private fun navigateBack() {
        try {
            requireActivity().supportFragmentManager.popBackStack()
        } catch (e: Exception) {
            Timber.d("Exception caught during navigate to back %s", e.message)
        }
    }

    /**
     * OK pops the screen and discards edits; Cancel and any other button leave the form as it is.
     */
    private fun showDiscardDialog() {
        CommonUtil.instance.showConfirmDialog(
            context,
            getString(R.string.discard_step),
            getString(R.string.ipsdk_ok),
            getString(R.string.ipsdk_cancel),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> navigateBack()
                        DialogInterface.BUTTON_NEGATIVE -> {}
                        else -> {}
                    }
                }
            }
        )
    }

    /**
     * step_order places the new step after the tour's current steps; a tour with 3 steps gives 4.
     * step_type is always "textSlide", and the media kind travels in step_settings instead.
     */
    private fun buildNewStepBody(): StepPostBody {
        val stepPostBody = StepPostBody()
        stepPostBody.tour_id = tourPostTour.tour_id
        stepPostBody.step_title = tutorialTitleString
        stepPostBody.step_description = tutorialDescriptionString
        stepPostBody.step_image = imageId
        stepPostBody.step_type = "textSlide"
        stepPostBody.step_settings = buildStepSettingsJson()
        stepPostBody.step_screen = imageId
        stepPostBody.step_url = "https://google.com"
        stepPostBody.step_audio = "https://google.com"
        stepPostBody.step_audio_text = tutorialTitleString
        stepPostBody.setStep_video_id(fileId)
        stepPostBody.step_order = tourPostTour.steps.size + 1
        return stepPostBody
    }

    /**
     * The id and order are copied from the stored step so the update replaces it in place; the
     * other fields come from the current form.
     */
    private fun buildUpdateStepBody(stepData: TourSteps): StepPostBody {
        val stepPostBody = StepPostBody()
        stepPostBody.tour_id = stepData.tour_id.toInt()
        stepPostBody.step_id = stepData.step_id

        stepPostBody.step_title = tutorialTitleString
        stepPostBody.step_image = imageId
        stepPostBody.step_description = tutorialDescriptionString
        stepPostBody.step_type = "textSlide"
        stepPostBody.step_settings = buildStepSettingsJson()
        stepPostBody.step_screen = imageId
        stepPostBody.step_url = "https://google.com"
        stepPostBody.step_audio = "https://google.com"
        stepPostBody.step_audio_text = tutorialTitleString
        stepPostBody.setStep_video_id(fileId)
        stepPostBody.step_order = stepData.step_order.toInt()

        return stepPostBody
    }

    /**
     * The type is chosen from the ids: neither set gives "text", imageId set gives "image" even
     * when fileId is also set, and only fileId set gives "video". Height and width are copied from
     * the fields as typed and serialised with Gson.
     */
    private fun buildStepSettingsJson() : String{
        val tutorialStepSettings = TutorialStepSettings()
        if (imageId == 0 && fileId == 0){
            tutorialStepSettings.setStepType("text")
        } else if (imageId != 0) {
            tutorialStepSettings.setStepType("image")
        } else if (fileId != 0){
            tutorialStepSettings.setStepType("video")
        }
        tutorialStepSettings.setStepHeight(
            view?.findViewById<AppCompatEditText>(R.id.edtTutorialModelHeight)?.text.toString()
        )
        tutorialStepSettings.setStepWidth(
            view?.findViewById<AppCompatEditText>(R.id.edtTutorialModelWidth)?.text.toString()
        )
        val gson = Gson()
        return gson.toJson(tutorialStepSettings)
    }

    /**
     * Downloads the file through the repository and then passes the local path to
     * compressAndTrimVideo; onFinished is treated as a failure and shows a generic error.
     */
    private fun downloadVideo(fileUrl: String) {
        val callback = object : FileUrlCallback {
            override fun onFileUrlReady(filePath: String?) {
                hideProgress()
                if (filePath != null) {
                    compressAndTrimVideo(filePath)
                }
            }

            override fun onFinished() {
                hideProgress()
                showError(getString(R.string.some_thing_went_wrong))
            }
        }
        showProgressDialog()
        setUploadingMessage(getString(R.string.ipsdk_please_wait))
        val repository = VideoStepRepository(context)
        repository.setVideoDownloadListener(callback)
        repository.downloadVideo(context, fileUrl)
    }

    /**
     * An empty message hides the status label rather than showing blank text.
     */
    private fun showStatus(message:String){
        if (message.isEmpty()) {
            videoUploadingContainer.findViewById<AppCompatTextView>(R.id.tv_videoStep_progressTitle)?.visibility = View.GONE
        } else {
            videoUploadingContainer.findViewById<AppCompatTextView>(R.id.tv_videoStep_progressTitle)?.visibility = View.VISIBLE
        }
        videoUploadingContainer.findViewById<AppCompatTextView>(R.id.tv_videoStep_progressTitle)?.setText(message)
    }

    private fun setUploadingMessage(message: String) {
        // The block uploads start on an io thread; the dialog's text is changed on the main thread.
        root.post {
            // An empty message hides the dialog's text view; the loader dialog must already exist.
            if (message.isEmpty()) {
                loader.findViewById<AppCompatTextView>(R.id.tv_dialog_message)?.visibility = View.GONE
            } else {
                loader.findViewById<AppCompatTextView>(R.id.tv_dialog_message)?.visibility = View.VISIBLE
            }
            loader.findViewById<AppCompatTextView>(R.id.tv_dialog_message)?.setText(message)
        }
    }

    private fun showProgressDialog() {
        if (!loader.isShowing) {
            loader.show()
        }
    }
    private fun hideProgress() {
        if (loader.isShowing) {
            loader.dismiss()
        }
    }

    /**
     * Accepts a local path or a remote URL; the value decides whether the next save uploads the
     * video.
     */
    fun setVideoUrl(videoPath: String) {
        this.videoPath = videoPath
    }

    /**
     * Must be called before a new step is saved, because tourPostTour is lateinit.
     */
    fun setTourPost(tour: TourPostTour) {
        tourPostTour = tour
    }

    /**
     * Must be called before onViewCreated for loadExistingStep and setupToolbar to enter edit
     * mode.
     */
    fun setTourSteps(stepData: TourSteps) {
        tourStepsData = stepData
    }


    /**
     * Unsaved edits lead to the discard dialog; otherwise the fragment pops straight away.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if(isDataChanged) {
            showDiscardDialog()
        } else {
            navigateBack()
        }
    }

    /**
     * When a save finished while state was saved, the pop waits until now and runs after 1000 ms.
     * In every case stateSaved is cleared, so later saves navigate normally.
     */
    override fun onResume() {
        super.onResume()
        if (stateSaved && isSaved){
            stateSaved = false
            Handler().postDelayed(Runnable {
                navigateBack()
            }, 1000)
        } else {
            stateSaved = false
        }
    }

    /**
     * Releases the player together with the view so playback does not outlive the layout it draws
     * into.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        releasePlayer()
    }

    /**
     * The content Uri is turned into a file path by ImagePickerHelper; a null path or a cancelled
     * pick is dropped without a message.
     */
    private var videoPickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val uri: Uri? = result.data!!.data
                if (uri != null) {
                    val videoPath =
                        ImagePickerHelper.getPathFromUri(context, uri)
                    if (videoPath != null) {
                        if (CommonUtil.debugLogging) Timber.e("videoPath %s", videoPath)
                        handleVideoSelection(videoPath)
                    }
                }
            }
        }
    /**
     * Same as videoPickerLauncher, except the prompt is hidden before the size checks in
     * handleImageSelection.
     */
    private var imagePickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val uri: Uri? = result.data!!.data
                if (uri != null) {
                    val imagePath =
                        ImagePickerHelper.getPathFromUri(context, uri)
                    if (imagePath != null) {
                        if (CommonUtil.debugLogging) Timber.e("imagePath %s", imagePath)
                        hideBannerUploadPrompt()
                        handleImageSelection(imagePath)
                    }
                }
            }
        }

    /**
     * context is the host activity, and the user data and both repositories are set up here,
     * before onViewCreated runs.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        context = requireActivity()
        root = inflater.inflate(R.layout.icsdk_create_tutorial_layout, container, false)
        appSessionManager = AppSessionManager(context)
        userData = appSessionManager.user
        videoInfoRepo = VideoStepRepository(context)
        uploadImageRepository= UploadImageRepository(requireContext())
        return this.root
    }

    /**
     * The order matters. bindViews needs the repositories from onCreateView; loadExistingStep
     * fills the fields before setupToolbar picks its title; the final validateInputs sets the
     * first state of the save button.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        initProgressDialog()
        loadExistingStep()
        setupToolbar()
        validateInputs()
    }

    /**
     * Marks that fragment transactions are no longer allowed, so the save callbacks hand
     * navigation over to onResume.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        stateSaved = true
    }

    /**
     * When offline the generic no-internet text replaces the server message.
     */
    override fun onImageUploadError(error: String?) {
        hideProgress()
        if (!AppUtil.networkChecker.isConnected(context)) {
            Toast.makeText(context, getString(R.string.no_internet_message), Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The server path replaces the local one, so a later save treats the image as uploaded when
     * that path starts with "http". The new imageId then goes into the create or update request.
     */
    override fun onImageUploaded(imageResponseData: StepImageUploadData) {
        imagePath = imageResponseData.image_path
        imageId = imageResponseData.image_id
        tourStepsData?.let { updateStep(it) } ?: saveNewStep()
        hideProgress()
    }


    /**
     * Uploads one block of video bytes and reports the overall progress.
     */
    class VideoUploadSubscribe(private val fragment : IPSDKCreateTutorialStepFragment,
                               private val bytes: ByteArray,
                               private val url: String,
                               private val blockId: String
    )
        : Observable.OnSubscribe<VideoUploadResponse> {

        /**
         * Bridges the repository callback for one block to the Rx subscriber, so zip sees one item
         * or one error per block.
         */
        inner class UploadResponseCallback(private val subscriber : Subscriber<in VideoUploadResponse>)
            : VideoUploadCallback {

            override fun onVideoUploaded(data: VideoUploadResponse?) {

                // Emitting and then completing lets zip count this block as finished.
                subscriber.onNext(data)
                subscriber.onCompleted()

                fragment.uploadedBytes += bytes.size
                // Progress is the cumulative byte share. For example, 524,288 of 1,258,291 bytes
                // is 41.67, shown as "Uploading 41%".
                val uploadPercent = fragment.uploadedBytes.toFloat() / fragment.totalBytes.toFloat() * 100
                if (CommonUtil.debugLogging) {
                    Timber.e("%s", uploadPercent.toString());
                }
                fragment.setUploadingMessage(
                    "Uploading " + uploadPercent.toInt() + "%"
                )

            }
            override fun onError(message: String?) {

                subscriber.onError(Throwable(message))

            }
        }

        /**
         * Runs only when zip subscribes. Each block gets its own repository and listener, so
         * responses reach the right subscriber; the shared videoInfoRepo field ends up holding the
         * most recent one.
         */
        override fun call(subscriber: Subscriber<in VideoUploadResponse>) {

            val callback = UploadResponseCallback(subscriber)

            fragment.setUploadingMessage(
                "Uploading " + "0" + "%"
            )

            fragment.videoInfoRepo =
                VideoStepRepository(fragment.context)
            fragment.videoInfoRepo.setVideoUploadListener(
                callback)

            val binMediaType = "".toMediaTypeOrNull()

            val body = RequestBody.create(binMediaType, bytes)
            // The block id and comp=block are appended to the URL, which already has a query
            // string.
            val newUrl = "$url&comp=block&blockId=$blockId"

            fragment.videoInfoRepo
                .uploadVideo(newUrl, body, false)

        }
    }

    object CorruptImageValidationListener :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }

    object ImageSizeValidationListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }

    /**
     * Runs the callback only for the positive button, the same rule as
     * requestPermissionWithRationale.
     */
    class PermissionRequestListener(private val callback: (() -> Unit)?) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                callback?.invoke()
            }
        }
    }

    object VideoSizeValidationListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }

    /**
     * Runs as a doOnError side effect; the error Observable it builds is neither returned nor
     * subscribed, and the original throwable continues downstream unchanged.
     */
    object UploadErrorAction : Action1<Throwable> {
        override fun call(throwable: Throwable) {

            Observable.error<Unit>(
                IllegalStateException("executeUploadVideoAPI failed", throwable)
            )

        }
    }
}
