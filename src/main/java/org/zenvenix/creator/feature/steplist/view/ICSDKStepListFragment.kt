/*
 * Shows the steps of one tour in a list and lets the user add, edit, reorder, delete and preview
 * steps, and publish, unpublish or unlock the tour. The arguments supply the tour id.
 * onViewCreated builds the toolbar and calls loadSteps. The step list repository then answers
 * through onTourLoaded, which stores `tour`, works out edit rights, builds the adapter and drag
 * helper, and sets which buttons and menu items are visible. Delete, reorder, publish and unlock
 * requests report back through the callback overrides below, and these update `tour`, the adapter
 * and `menuItemPublish`. initViews must run before setupToolbar, and setupToolbar must run before
 * any callback, because both `mContext` and `menuItemPublish` are lateinit.
 */
package org.zenvenix.creator.feature.steplist.view

import GarroNia.OPEN_BRACE.AppUtil
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.DragStateListener
import GarroNia.OPEN_BRACE.ImagePickerHelper
import GarroNia.OPEN_BRACE.StepDeleteResponseInterface
import GarroNia.OPEN_BRACE.StepListDragCallback
import GarroNia.OPEN_BRACE.StepOrderCallback
import GarroNia.OPEN_BRACE.TourApiResultListener
import GarroNia.OPEN_BRACE.TourListListener
import GarroNia.OPEN_BRACE.TourLoadCallback
import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.zenvenix.creator.IPSDKCreatorService
import org.zenvenix.creator.R
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.feature.creator.EditStepFragment
import org.zenvenix.creator.feature.details.fragment.IPSDKGuideDetailFragment
import org.zenvenix.creator.feature.details.fragment.IPSDKSlideshowFragment
import org.zenvenix.creator.feature.guide.GuidePublishRepository
import org.zenvenix.creator.feature.guide.GuideUnlockRepository
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.imageStep.view.fragment.ImageEditorFragment
import org.zenvenix.creator.feature.imageStep.view.fragment.ImageStepGalleryFragment
import org.zenvenix.creator.feature.login.LoginFragment
import org.zenvenix.creator.feature.steplist.StepDeleteRepository
import org.zenvenix.creator.feature.steplist.StepListRepository
import org.zenvenix.creator.feature.steplist.StepUpdateOrderRepository
import org.zenvenix.creator.feature.tooltip.view.CreateToolTipStepFragment
import org.zenvenix.creator.feature.tooltip.view.service.ICSDKTooltipPreviewService
import org.zenvenix.creator.feature.tutorial.createTurorial.view.CreateTutorialPDFStepFragment
import org.zenvenix.creator.feature.tutorial.createTurorial.view.IPSDKCreateTutorialStepFragment
import org.zenvenix.creator.feature.videoStep.fragment.CreateVideoStepFragment
import org.zenvenix.creator.restapi.model.ImageItemData
import org.zenvenix.creator.restapi.model.ImageStepInfo
import org.zenvenix.creator.restapi.model.StepDeleteApiResponse
import org.zenvenix.creator.restapi.model.StepDeleteBody
import org.zenvenix.creator.restapi.model.StepUpdateOrderApiResponse
import org.zenvenix.creator.restapi.model.StepUpdateOrderBody
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourPublishApiResponse
import org.zenvenix.creator.restapi.model.TourPublishBody
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.restapi.model.TourUnlockApiResponse
import org.zenvenix.creator.restapi.model.TourUnlockBody
import org.zenvenix.creator.restapi.model.TutorialStepSettings
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil
import org.zenvenix.creator.util.CreatorApplication
import org.zenvenix.player.PlayerSDKUtils
import timber.log.Timber

/****
 *
 * This screen provides the list of steps created in the tour/guide
 *
 *
 */
class ICSDKStepListFragment : BaseFragment(), TourLoadCallback,
    StepDeleteResponseInterface, StepOrderCallback, DragStateListener,
    ICSDKStepListAdapter.OnItemSelectListener, TourApiResultListener, View.OnClickListener {

    // Adapter binding StepViewHolder
    lateinit var adapter: ICSDKStepListAdapter
    /**
     * Created in initViews, with this fragment registered as the listener of each one. Their
     * results arrive through onTourLoaded, onStepDeleted, onStepsEmpty, onStepOrderUpdated,
     * onPublishResult and onError.
     */
    private lateinit var stepListRepository: StepListRepository
    private lateinit var stepDeleteRepository: StepDeleteRepository
    private lateinit var stepUpdateOrderRepository: StepUpdateOrderRepository
    private lateinit var guidePublishRepository: GuidePublishRepository
    /**
     * Set to the hosting activity in initViews. Several methods cast it to Activity to finish the
     * screen, so the host must be an Activity.
     */
    private lateinit var mContext: Context

    private lateinit var appSessionManager: AppSessionManager
    /**
     * Assigned in setupToolbar from the inflated toolbar menu. It is disabled while a publish or
     * unlock request runs and re-enabled by the matching result or onError.
     */
    private lateinit var menuItemPublish: MenuItem
    /**
     * Read from the "tour_id" argument. When it is null, loadSteps shows the progress bar but
     * never asks for the tour.
     */
    private var tourId: String? = null
    private var tourTitle: String? = null
    /**
     * Read from the "is_published" argument, defaulting to "1". It is only passed on as the
     * category status of the publish result dialog.
     */
    private var isPublished: String = "1"
    /**
     * Stays null until the first onTourLoaded. Most actions return early or do nothing while it is
     * null.
     */
    private var tour: TourPostTour? = null
    /**
     * Written only by checkAccessRights and handed to the adapter when the tour loads.
     */
    private var hasEditAccess = false
    /**
     * Overwritten on every pass of the loop in onStepOrderChanged, so afterwards it holds the last
     * step's id.
     */
    private var currentStepId: String? = null
    /**
     * After onStepOrderChanged this holds the last step's new order, which equals the step count,
     * for example "3" for three steps.
     */
    private var currentStepOrder: String? = null
    private var itemTouchHelper: ItemTouchHelper? = null
    /**
     * Mirrors whether the add-step options panel is open. It is updated from the value
     * animateRotation returns.
     */
    private var addStepMenuOpen: Boolean = false
    /**
     * Holds the images accepted from the most recent pick. It is cleared at the start of each
     * image result and filled only with files between 0 and 5 MB.
     */
    private var imageItems: ArrayList<ImageItemData> = ArrayList()
    /**
     * Set by finishEditing just before the activity finishes. onDestroy then runs launchPreview
     * once the screen is gone.
     */
    private var pendingPreview: Boolean = false
    /**
     * Holds "image" or "video". pickImage and pickVideo set it before any permission check, so the
     * shared permission callback knows which picker to reopen.
     */
    private lateinit var permissionRequestType: String
    private lateinit var toolbar: Toolbar
    private var optionsLayoutLeft: LinearLayout? = null
    private var optionsLayoutRight: LinearLayout? = null

    /**
     * The result launchers are registered as field initializers so that registration happens while
     * the fragment is being created, before it starts.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // After a grant, the picker that asked for the permission is reopened, so the user
            // does not have to tap again.
            if (permissionRequestType == "image") {
                ImagePickerHelper.launchImagePicker(mContext, true, imagePickerLauncher)
            } else {
                ImagePickerHelper.launchVideoPicker(videoPickerLauncher)
            }
        } else {
            // A denial only shows a toast. There is no automatic retry, and the rationale dialog
            // appears on a later attempt.
            Toast.makeText(
                requireContext(),
                getString(R.string.pemission_settings),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private var imagePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Two flags collect the outcome for the whole selection and are judged only after
                // every item has been checked.
                var isLargeImageFound = false
                var isImageCorrupted = false
                val data: Intent? = result.data
                // Clearing here means a new pick replaces the previous selection instead of adding
                // to it.
                imageItems.clear()
                if (data?.clipData != null) {
                    // Multiple images selected
                    val clip = data.clipData!!
                    // Each picked item is resolved to a file path. Items whose path cannot be
                    // resolved are skipped without any message.
                    for (i in 0 until clip.itemCount) {
                        val uri: Uri = clip.getItemAt(i).uri
                        val imagePath: String? = ImagePickerHelper.resolveFilePath(mContext, uri)
                        imagePath?.let {
                            val imageData = ImageItemData()
                            imageData.imagePath = imagePath
                            imageData.originalImagePath = imagePath
                            // Size rule: exactly 0.0 MB counts as corrupt, under 5 MB is kept, and
                            // 5 MB or more is dropped and marked large. For example, picks of 2, 7
                            // and 4 MB keep two images and set isLargeImageFound.
                            val sizeMb: Float = AppUtil.getFileSizeMb(imagePath)
                            if (sizeMb == 0.0f) {
                                isImageCorrupted = true
                            } else if (sizeMb < 5) {
                                imageItems.add(imageData)
                            } else {
                                isLargeImageFound = true
                            }
                        }

                    }
                } else {
                    // Single image selected
                    val uri: Uri? = data?.data
                    // A result with neither clip data nor a data URI adds nothing.
                    // handleImageSelection then sees an empty list and shows the size error.
                    uri?.let {
                        val imagePath: String? = ImagePickerHelper.resolveFilePath(mContext, uri)
                        imagePath?.let {
                            val imageData = ImageItemData()
                            imageData.imagePath = imagePath
                            imageData.originalImagePath = imagePath
                            // The single-image path uses the same 0 / 5 MB rule as the
                            // multi-select loop.
                            val sizeMb: Float = AppUtil.getFileSizeMb(imagePath)
                            if (sizeMb == 0.0f) {
                                isImageCorrupted = true
                            } else if (sizeMb < 5) {
                                imageItems.add(imageData)
                            } else {
                                isLargeImageFound = true
                            }
                        }
                    }
                }
                // One corrupt file rejects the whole selection, even if other images passed the
                // size check.
                if (!isImageCorrupted) {
                    handleImageSelection(isLargeImageFound)
                } else {
                    showCorruptImageError()
                }

            }
        }

    /**
     * The video result is handled only when it is RESULT_OK and carries a data URI. Size checks
     * happen later in handleVideoSelection.
     */
    private var videoPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data: Intent? = result.data
            if (result.resultCode == Activity.RESULT_OK && data != null) {
                // A result without a URI ends the callback silently.
                val uri: Uri = data.data ?: return@registerForActivityResult
                val videoPath: String? = ImagePickerHelper.resolveFilePath(mContext, uri)
                videoPath?.let {
                    if (CommonUtil.debugLogging) {
                        Timber.e("videoPath %s", videoPath)
                    }
                    handleVideoSelection(videoPath)
                }
            }
        }

    /**
     * Registered in onCreate for the publish-notify action and unregistered in onDestroy. It
     * updates the icon and the add-step area to match the new publish state.
     */
    private val publishReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "update_tour_publish_notify" -> {
                    val isPublishedValue: String? =
                        intent.getStringExtra("tour_is_published")
                    // Calling toString on a null extra gives "null", so a missing value is treated
                    // as unpublished.
                    if (isPublishedValue.toString() == "1") {
                        showUnpublishIcon()
                        hideAddStepLayout()
                    } else {
                        showPublishIcon()
                        showAddStepLayout()
                    }
                    // This relies on the adapter already having been created by onTourLoaded,
                    // since it is lateinit.
                    adapter.notifyDataSetChanged()
                    hideProgress()
                }

                else -> Toast.makeText(context, "Action Not Found", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    // Publish the Guide
    private fun publishTour(tourPostTour: TourPostTour) {
        // The same request both publishes and unpublishes. onPublishResult decides which happened
        // from the is_published value of the tour that was sent.
        showProgress()
        menuItemPublish.isEnabled = false
        guidePublishRepository.publishTour(
            tourPostTour,
            createPublishBody(tourPostTour)
        )
    }

    /**
     * The request body carries only the tour id.
     */
    private fun createPublishBody(tourPostTour: TourPostTour): TourPublishBody =
        TourPublishBody().apply {
            tour_id = tourPostTour.tour_id
        }

    // User Action Handling
    private fun finishEditing() {
        // Only mobile tours are previewed after closing the editor
        tour?.let {
            // When there is a tour, finishEditing continues only if the parsed settings type is
            // "mobile". A null settings result also stops it here.
            val mode = CommonUtil.instance.parseTourSettings(
                it.tour_settings
            )?.tourType
            if ("mobile" != mode) return
        }

        // Save state for later
        saveCreatorState()
        // The flag must be set before finish(), because onDestroy reads it to start the preview
        // after the activity is gone.
        pendingPreview = true

        (mContext as Activity).finish()
    }

    private fun launchPreview() {
        // Tooltip tours are previewed by the tooltip service after a 100 ms delay on the main
        // looper. All other tours run inline through the player, starting at step 0, using the
        // tour serialized to JSON.
        if (tour?.tour_type?.contains("smartTip") == true) {
            Handler(Looper.getMainLooper()).postDelayed({
                // The non-null assertion holds at this point, because the branch is entered only
                // when `tour?.tour_type` contained "smartTip".
                ICSDKTooltipPreviewService.getInstance().showTour(tour!!)
            }, 100)
        } else {
            PlayerSDKUtils.getInstance()
                .executeInlineSteps(requireActivity(), 0, Gson().toJson(tour))
        }
    }

    /**
     * Stores this class name and the state bundle in static fields of CreatorApplication so the
     * screen can be restored later.
     */
    private fun saveCreatorState() {
        CreatorApplication.savedFragmentName = ICSDKStepListFragment::class.java.name
        CreatorApplication.savedBundle = getStateBundle()
    }

    /**
     * publish icon flag history update broadcast
     */
    private fun broadcastPublishState(tourPostTour: TourPostTour) {
        // Two broadcasts go out: one carries the whole tour for publish-state listeners, the other
        // carries the publish flag and category id for the published-count listeners.
        sendLocalBroadcast(
            Intent("update_tour_publish")
                .putExtra("tour", tourPostTour)
        )
        // Update Published Tour count
        sendLocalBroadcast(
            Intent("tour_published_count")
                .putExtra("tour_is_published", tourPostTour.is_published)
                .putExtra("category_id", tourPostTour.category_id)
        )
    }


    /**
     * Image Gallery Options
     */
    private fun pickImage() {
        // Locked or foreign tours stop here, before any permission prompt.
        if (!canEditTour()) return
        permissionRequestType = "image"
        // On any SDK above Lollipop the storage permission is checked first. Older versions open
        // the picker directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            checkStoragePermission()
        else
            ImagePickerHelper.launchImagePicker(mContext, true, imagePickerLauncher)

    }

    /**
     * Video Gallery Options
     */
    private fun pickVideo() {
        // This mirrors pickImage, but records "video" so the permission callback opens the video
        // picker.
        if (!canEditTour()) return
        permissionRequestType = "video"
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            checkStoragePermission()
        else
            ImagePickerHelper.launchVideoPicker(videoPickerLauncher)
    }

    /**
     * The tour's owner can always edit. Anyone else is blocked when is_locked is anything other
     * than "0", null included. Only users with the "owner" role are offered the unlock dialog.
     */
    private fun canEditTour(): Boolean {
        val ownerId = tour?.user_id
        if (ownerId != null && ownerId == appSessionManager.user?.userId) return true
        // Locked guide
        if (tour?.is_locked != "0") {
            if (appSessionManager.user?.role == "owner") {
                showLockedGuideDialog(tour!!)
            }
            return false
        }
        return true
    }

    /**
     * The optional retry runs only when the positive button is pressed. Cancelling leaves the
     * permission unrequested.
     */
    private fun showStoragePermissionDialog(retry: (() -> Unit)? = null) {
        CommonUtil.instance.showConfirmDialog(
            mContext, getString(R.string.camera_strorage_permission_required),
            getString(R.string.ipsdk_ok),
            getString(R.string.ipsdk_cancel),
            DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    retry?.invoke()
                }
            }
        )
    }

    /**
     * There are three outcomes: already granted opens the picker, a denial that needs a rationale
     * shows the explanation dialog before asking, and a first request asks directly.
     */
    private fun checkStoragePermission() {
        val storagePermission = Manifest.permission.READ_EXTERNAL_STORAGE
        when {
            // Already permission granted
            ContextCompat.checkSelfPermission(
                mContext,
                storagePermission
            ) == PackageManager.PERMISSION_GRANTED -> {
                if (permissionRequestType == "image") {
                    ImagePickerHelper.launchImagePicker(mContext, true, imagePickerLauncher)
                } else {
                    ImagePickerHelper.launchVideoPicker(videoPickerLauncher)
                }
            }

            // Check else need to prompt again
            ActivityCompat.shouldShowRequestPermissionRationale(
                requireActivity(),
                storagePermission
            ) -> {
                // The system prompt is launched only if the user accepts the rationale dialog.
                showStoragePermissionDialog { permissionLauncher.launch(storagePermission) }
            }

            // first request asking for permission
            else -> {
                permissionLauncher.launch(storagePermission)
            }
        }
    }

    /**
     * If images were kept and none were too large, the gallery opens. If some were kept and others
     * dropped for size, the user is asked whether to continue. If nothing was kept, the size error
     * is shown.
     */
    private fun handleImageSelection(isLargeImageFound: Boolean) {
        if (imageItems.isNotEmpty() && !isLargeImageFound) {
            openImageGallery()
        } else if (imageItems.isNotEmpty() && isLargeImageFound) {
            showMultipleImageSizeError()
        } else {
            showImageSizeError()
        }
    }

    private fun showImageSizeError() {
        CommonUtil.instance.showConfirmDialog(
            mContext, getString(R.string.image_size_validation_message),
            getString(R.string.ipsdk_ok), "",
            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        )
    }

    private fun showCorruptImageError() {
        CommonUtil.instance.showConfirmDialog(
            mContext, getString(R.string.corrupt_file_validation_message),
            getString(R.string.ipsdk_ok), "",
            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        )
    }

    /**
     * Confirming continues to the gallery with only the images under 5 MB.
     */
    private fun showMultipleImageSizeError() {
        CommonUtil.instance.showConfirmDialog(
            mContext, getString(R.string.multiple_image_size_validation_message),
            getString(R.string.ipsdk_ok), getString(R.string.cancel),
            DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    openImageGallery()
                }
            }
        )
    }

    /**
     * The video rule is: exactly 0.0 MB is treated as corrupt, under 100 MB opens the video step,
     * and 100 MB or more shows the size error. For example, 40 MB opens and 120 MB is refused.
     */
    private fun handleVideoSelection(videoPath: String) {
        val sizeMb: Float = AppUtil.getFileSizeMb(videoPath)
        if (sizeMb == 0.0f) {
            showCorruptImageError()
        } else if (sizeMb < 100) {
            openVideoStep(videoPath)
        } else {
            showVideoSizeError()
        }
    }

    private fun showVideoSizeError() {
        CommonUtil.instance.showConfirmDialog(
            mContext, getString(R.string.video_size_validation_message),
            getString(R.string.ipsdk_ok), "",
            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        )
    }

    /**
     * Opens an existing video step. The user's CDN signature is appended to the stored URL by
     * plain string concatenation.
     */
    private fun showVideoStep(steps: TourSteps?) {
        if (steps == null) return
        val fragment = CreateVideoStepFragment()
        fragment.setVideoUrl(
            steps.step_video_url + appSessionManager.user.cdnSignature
        )
        fragment.setSteps(steps)
        pushFragment(
            R.id.container, fragment,
            CreateVideoStepFragment::class.java.simpleName
        )
    }

    /**
     * Without a loaded tour nothing opens. The video path is passed on only when one was supplied.
     */
    private fun openVideoStep(videoPath: String? = null) {
        val currentTour = tour ?: return

        // Open the Create Video Step fragment for the current tour
        val createVideoStepFragment = CreateVideoStepFragment().apply {
            setTour(currentTour)
            videoPath?.let { setVideoUrl(it) }
        }

        pushFragment(
            R.id.container, createVideoStepFragment,
            CreateVideoStepFragment::class.java.simpleName
        )
    }


    /**
     * The gallery fragment receives the tour id, the current number of steps and the accepted
     * images from the last pick.
     */
    private fun openImageGallery() {
        tour?.let {
            val imageStepInfo = ImageStepInfo(
                it.tour_id.toString(),
                it.steps.size,
                imageItems
            )
            val fragment = ImageStepGalleryFragment.factory.newInstance(imageStepInfo, it.tour_title)
            pushFragment(
                R.id.container, fragment,
                ImageStepGalleryFragment.factory::class.java.simpleName
            )
        }
    }

    /**
     * Show me the recorded steps
     */
    private fun openGuideDetail() {
        // Onboarding tours are shown by the player's tutorial view. Other tours open the detail
        // fragment, but only when tourTitle is not null.
        tour?.let {
            if (it.tour_type?.contains("onboarding_tour") == true) {
                PlayerSDKUtils.getInstance().showTutorialView(requireActivity(), Gson().toJson(it))
            } else {
                val fragment = tourTitle?.let { title ->
                    IPSDKGuideDetailFragment(it.tour_id.toString(), title)
                }
                if (fragment != null) {
                    showFragment(
                        R.id.container, fragment,
                        IPSDKGuideDetailFragment::class.java.simpleName
                    )
                }
            }
        }

    }

    /**
     * Add step type based
     * @param stepType
     */
    private fun addStep(stepType: String) {
        // This applies the same lock rule as canEditTour. A non-owner of a locked tour cannot
        // capture, and only the "owner" role is offered the unlock dialog.
        val tourToUse = tour ?: return

        if (tourToUse.user_id != appSessionManager.user.userId && tourToUse.is_locked != "0") {
            if (appSessionManager.user.role == "owner") {
                showLockedGuideDialog(tourToUse)
            }
            return
        }
        startCapture(stepType)
    }

    /**
     * Tutorial and upload tours skip the options menu and open their dedicated step editors
     * directly.
     */
    private fun onAddStepClicked(view: View) {

        val currentTour = tour ?: return
        // tutorialTourType check
        when (CommonUtil.instance.parseTourSettings(currentTour.tour_settings)?.tutorialTourType) {
            "tutorial" -> {
                openTutorialStep()
                return
            }
        }
        when (CommonUtil.instance.parseTourSettings(currentTour.tour_settings)?.tutorialTourType) {
            "upload" -> {
                openTutorialPdfStep()
                return
            }
        }
        // animateRotation returns the new open state. That value is stored and decides whether the
        // panel is shown or hidden.
        addStepMenuOpen = CommonUtil.instance.animateRotation(view, !addStepMenuOpen)
        if (addStepMenuOpen) {
            showAddStepOptions()
        } else {
            hideAddStepOptions()
        }
    }

    private fun openTutorialStep() {
        tour?.let {
            val fragment = IPSDKCreateTutorialStepFragment().apply {
                setTourPost(it)
            }
            pushFragment(
                R.id.container,
                fragment,
                IPSDKCreateTutorialStepFragment::class.java.simpleName
            )
        }
    }

    private fun openTutorialPdfStep() {
        tour?.let {
            val fragment = CreateTutorialPDFStepFragment().apply {
                setTourPost(it)
            }
            pushFragment(
                R.id.container,
                fragment,
                CreateTutorialPDFStepFragment::class.java.simpleName
            )
        }
    }

    /**
     * Opens the options panel and shows only the option group that fits the tour: the tooltip
     * group for smartTip tours, the workflow group otherwise.
     */
    private fun showAddStepOptions() {
        requireView().findViewById<FloatingActionButton>(R.id.fab_add_step_btn)?.let {
            addStepMenuOpen = CommonUtil.instance.animateRotation(it, true)
        }
        CommonUtil.instance.animateShow(
            requireView().findViewById(R.id.llStepOptions)
        )
        tour?.let {
            val isToolTip = it.tour_type?.contains("smartTip") == true

            requireView().findViewById<LinearLayout>(R.id.llToolTipGuideOptions)?.visibility =
                if (isToolTip) View.VISIBLE else View.GONE

            requireView().findViewById<LinearLayout>(R.id.llWorkflowGuideOptions)?.visibility =
                if (isToolTip) View.GONE else View.VISIBLE
        }
        // The overlay becomes clickable and tinted while the panel is open, so a tap outside the
        // options reaches onClick and closes the panel.
        requireView().findViewById<LinearLayout>(R.id.add_step_layout).apply {
            isClickable = true
            setBackgroundColor(
                ContextCompat.getColor(mContext, R.color.ipsdk_color_overlay)
            )
        }
    }

    /**
     * Reverses showAddStepOptions. The overlay is made unclickable and transparent so it no longer
     * catches taps.
     */
    private fun hideAddStepOptions() {
        requireView().findViewById<FloatingActionButton>(R.id.fab_add_step_btn)?.let {
            addStepMenuOpen = CommonUtil.instance.animateRotation(it, false)
        }
        CommonUtil.instance.animateHide(
            requireView().findViewById(R.id.llStepOptions)
        )
        requireView().findViewById<LinearLayout>(R.id.add_step_layout).apply {
            isClickable = false
            setBackgroundColor(
                ContextCompat.getColor(mContext, R.color.ipsdk_color_transparent)
            )
        }
    }

    /**
     * Cancelable dialog. Its positive button unlocks the tour without publishing.
     */
    private fun showLockedGuideDialog(tourPostTour: TourPostTour) {
        val builder = AlertDialog.Builder(mContext)
        builder.setMessage(R.string.ipsdk_locked_guide_with_no_step)
            .setCancelable(true)
        builder.setPositiveButton(
            mContext.resources.getString(R.string.ipsdk_unlock),
            DialogInterface.OnClickListener { _, _ -> unlockTour(tourPostTour) }
        )
        builder.setNegativeButton(
            mContext.resources.getString(R.string.ipsdk_cancel),
            DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() }
        )
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Each call builds a new unlock repository with its own listener. With isPublish set, a
     * successful unlock goes straight into publishTour instead of showing the server message.
     */
    internal fun unlockTour(tourPostTour: TourPostTour, isPublish: Boolean = false) {
        val unlockRepository = GuideUnlockRepository(mContext)
        unlockRepository.setListener(object : TourListListener {
            override fun onTourUnlocked(
                tourUnlockApiResponse: TourUnlockApiResponse,
                postTour: TourPostTour,
                isPublishCall: Boolean
            ) {
                if (isPublish) {
                    publishTour(postTour)
                } else {
                    // Only the first message in the response is shown.
                    showMessage(tourUnlockApiResponse.message[0])
                }
                // The local lock flag is cleared and the adapter's edit permission is recomputed,
                // so rows become editable without reloading.
                tour?.is_locked = "0"
                adapter.setUserPermission(checkAccessRights())
                sendUnlockBroadcast(postTour)
                hideProgress()
                menuItemPublish.isEnabled = true
            }

            override fun onError(message: String?) {
                showError(message)
                hideProgress()
                menuItemPublish.isEnabled = true
            }

        })
        val tourUnlockBody = TourUnlockBody().apply {
            tour_id = tourPostTour.tour_id
        }
        unlockRepository.unlockTour(tourPostTour, tourUnlockBody, isPublish)
    }

    private fun sendUnlockBroadcast(tour: TourPostTour) {
        sendLocalBroadcast(
            Intent("update_tour_unlock")
                .putExtra("tour", tour)
        )
    }

    private fun sendStepCountBroadcast(tour: TourPostTour) {
        sendLocalBroadcast(
            Intent("step_count")
                .putExtra("tour", tour)
        )
    }

    /**
     * Start the creator service and request step capturing
     */
    private fun startCapture(stepType: String) {
        // Capturing needs the overlay permission. If it is missing, the system settings screen
        // opens with request code 1011 on the activity and capture does not start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(mContext)) {
                val permissionIntent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + mContext.packageName)
                )
                (mContext as Activity).startActivityForResult(permissionIntent, 1011)
                return
            }
        }

        // The creator service is started as a foreground service on Android O and later, and as a
        // plain service before that.
        val service = Intent(mContext, IPSDKCreatorService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(service)
        } else {
            mContext.startService(service)
        }

        val captureSteps = Intent("event_capture_steps")
            .apply {
                putExtra("event_event", "event_capture_steps")
                putExtra("step_type", stepType)
                putExtra("tour_id", tourId)
                putExtra("tour_title", tourTitle)
            }

        //Update stepcount
        appSessionManager.setStepCount(adapter.itemCount)
        // The capture request is broadcast one second later on the main looper, giving the service
        // time to start. It is posted before finish() and fires after the activity has closed.
        Handler(Looper.getMainLooper()).postDelayed({
            sendLocalBroadcast(captureSteps)
        }, 1000)

        // Close the editor while recording
        (mContext as Activity).finish()
    }

    private fun sendLocalBroadcast(intent: Intent) {
        AppUtil.sendLocalBroadcast(mContext, intent)
    }

    /**
     * The receiver is registered here rather than in onCreateView, which matches its
     * unregistration in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(publishReceiver, IntentFilter("update_tour_publish_notify"))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // initViews runs before the arguments are parsed. It does not need them, and it must run
        // before setupToolbar in onViewCreated.
        val rootView: View =
            inflater.inflate(R.layout.icsdk_creator_step_list_fragment, container, false)
        initViews(rootView)

        // Parse Params
        arguments?.let {
            tourId = it.getString("tour_id")
            tourTitle = it.getString("tour_title")
            // A missing "is_published" argument, or one explicitly stored as null, falls back to
            // "1".
            isPublished = it.getString("is_published", "1")
        }

        return rootView
    }

    /**
     * The host activity's menu items are hidden because this screen uses its own toolbar menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.ipsdk_action_apps)?.isVisible = false
        menu.findItem(R.id.ipsdk_action_save)?.isVisible = false
        menu.findItem(R.id.ipsdk_action_publish)?.isVisible = false
        menu.findItem(R.id.ipsdk_action_logout)?.isVisible = false
        super.onPrepareOptionsMenu(menu)
    }

    private fun initViews(view: View) {
        // Everything below depends on `mContext`, so it has to be assigned first.
        mContext = requireActivity()
        stepListRepository = StepListRepository(mContext)
        stepListRepository.setResponseInterface(this)
        stepDeleteRepository = StepDeleteRepository(mContext)
        stepDeleteRepository.setResponseInterface(this)
        stepUpdateOrderRepository = StepUpdateOrderRepository(mContext)
        stepUpdateOrderRepository.setResponseInterface(this)
        guidePublishRepository = GuidePublishRepository(mContext)
        guidePublishRepository.setCallback(this)
        appSessionManager = AppSessionManager(mContext)
        toolbar = view.findViewById(R.id.toolbar)
    }


    /**
     * Runs in onViewCreated, before the tour loads, and again from refreshToolbar. The menu is
     * cleared before inflating so the items are not duplicated.
     */
    private fun setupToolbar() {
        (activity as IPSDKHomeDialogActivity?)?.supportActionBar?.hide()
        toolbar.findViewById<AppCompatTextView>(R.id.tv_toolbar_title)
            .text = tourTitle
        toolbar.menu.clear()
        toolbar.inflateMenu(R.menu.ipsdk_edit_step_activity)

        menuItemPublish = toolbar.menu.findItem(R.id.ipsdk_action_publish)

        // toolBar right options
        if (tour?.is_published == "1") {
            menuItemPublish.icon =
                ContextCompat.getDrawable(mContext, R.drawable.ipsdk_ic_unpublish_icon)
        } else {
            menuItemPublish.icon =
                ContextCompat.getDrawable(mContext, R.drawable.ipsdk_ic_publish_icon)
        }
        toolbar.navigationIcon = resources.getDrawable(R.drawable.ipsdk_ic_back_arrow)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Edit mode
        toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                if (addStepMenuOpen) hideAddStepOptions()
                when (item?.itemId) {
                    R.id.ipsdk_action_save -> finishEditing()
                    // A published tour asks for confirmation before unpublishing. An unpublished
                    // tour with is_locked "1" is unlocked first and then published, and any other
                    // lock value publishes directly.
                    R.id.ipsdk_action_publish -> {
                        tour?.let {
                            if (it.is_published == "1") {
                                showUnpublishDialog(it)
                            } else {
                                menuItemPublish.isEnabled = false
                                if (it.is_locked == "1") {
                                    unlockTour(it, true)
                                } else {
                                    publishTour(it)
                                }
                            }
                        }

                    }
                }
                // Always returning false leaves the click unconsumed, after this handler has
                // already acted on it.
                return false
            }
        })
        // The save item can have a custom action view. Its clicks go through this listener instead
        // of the menu listener, so the same close-menu and finish steps are repeated here.
        toolbar.menu.findItem(R.id.ipsdk_action_save).actionView?.setOnClickListener {
            if (addStepMenuOpen) hideAddStepOptions()
            finishEditing()
        }
    }

    internal fun showProgress() {
        view?.findViewById<View>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        view?.findViewById<View>(R.id.progress_bar)?.visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupToolbar must come before loadSteps, because onTourLoaded writes to menuItemPublish.
        setupToolbar()
        loadSteps()
        // The options panel is reset to hidden before the listeners are attached. The final
        // hideAddStepOptions then leaves the FAB and overlay in their closed state.
        CommonUtil.instance.resetHidden(
            requireView().findViewById(R.id.llStepOptions)
        )
        requireView().findViewById<LinearLayout>(R.id.fab_inline_step_view).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.fab_message_step_view)
            .setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.fab_add_step_btn)
            .setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.add_step_layout).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_stepList_showMe)
            .setOnClickListener(this)
        // The guide-me button is looked up with a safe call and attached only if it is found. The
        // other views are required.
        requireView().findViewById<AppCompatButton>(R.id.btn_stepList_guideMe)
            ?.setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.fab_image_step_view)
            .setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.fab_video_step_view)
            .setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.fab_tooltip).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.fab_digital_duct_tap).setOnClickListener(this)

        hideAddStepOptions()
    }

    /**
     * The clicked view is matched against each button looked up in the current view, and the first
     * match wins. The video option opens the video step fragment without going through the picker.
     */
    override fun onClick(view: View?) {
        val v = requireView()
        when (view) {
            v.findViewById<FloatingActionButton>(R.id.fab_add_step_btn) ->
                onAddStepClicked(v.findViewById(R.id.fab_add_step_btn))

            v.findViewById<LinearLayout>(R.id.add_step_layout) -> hideAddStepOptions()

            v.findViewById<LinearLayout>(R.id.fab_inline_step_view) ->
                addStep("inline")

            v.findViewById<LinearLayout>(R.id.fab_message_step_view) ->
                addStep("message")

            v.findViewById<LinearLayout>(R.id.fab_tooltip) ->
                addStep("smartTip")

            v.findViewById<AppCompatButton>(R.id.btn_stepList_showMe) ->
                openGuideDetail()

            v.findViewById<AppCompatButton>(R.id.btn_stepList_guideMe) ->
                finishEditing()

            v.findViewById<LinearLayout>(R.id.fab_image_step_view) ->
                pickImage()

            v.findViewById<LinearLayout>(R.id.fab_video_step_view) ->
                openVideoStep()

            v.findViewById<LinearLayout>(R.id.fab_digital_duct_tap) ->
                addStep("disableElement")

        }
    }

    override fun refreshToolbar() {
        super.refreshToolbar()
        setupToolbar()
    }

    /**
     * Only the load request is sent here. The progress bar stays visible until onTourLoaded hides
     * it.
     */
    private fun loadSteps() {
        showProgress()
        // Load the tour
        tourId?.let { stepListRepository.loadTour(it) }
    }

    /**
     * Edit access requires two things: the user is the guide's owner or the guide is unlocked
     * ("0"), and the user's role is "owner" or "creator". For example, the "user" role on their
     * own guide gets false. It also stores the result in hasEditAccess.
     */
    private fun checkAccessRights(): Boolean {
        val currentUserId = appSessionManager.user.userId
        val guideOwnerId = tour?.user_id

        if (currentUserId.equals(guideOwnerId) ||
            tour?.is_locked == "0"
        ) {
            when (appSessionManager.user.role) {
                "owner" -> {
                    hasEditAccess = true
                    return true
                }

                "creator" -> {
                    hasEditAccess = true
                    return true
                }
            }

        }
        hasEditAccess = false
        return false
    }

    /**
     * The cases are checked in order. A published tour always hides the add-step area. An upload
     * tutorial hides it once it has steps and leaves it unchanged when empty. Everything else is
     * decided by role.
     */
    private fun updateAddStepVisibility(tour: TourPostTour) {
        when {
            tour.is_published == "1" ->
                hideAddStepLayout()

            // Tutorial with 'upload' type
            CommonUtil.instance.parseTourSettings(tour.tour_settings)?.tutorialTourType == "upload" ->
                if (tour.steps.size > 0) hideAddStepLayout()

            else ->
                updateAddStepByRole(tour)
        }
    }

    /**
     * Roles other than "creator", "owner" and "user" leave the add-step area as it is.
     */
    private fun updateAddStepByRole(tour: TourPostTour) {
        when (appSessionManager.user.role) {
            "creator", "owner" ->
                if (checkAccessRights()) showAddStepLayout() else hideAddStepLayout()

            "user" ->
                hideAddStepLayout()
        }
    }

    /**
     * Only the "owner" role sees the publish menu item. Unknown roles leave its visibility
     * unchanged.
     */
    private fun updateMenuForRole() {
        when (appSessionManager.user.role) {
            "owner"   -> showPublishMenu()
            "creator" -> hidePublishMenu()
            "user"    -> hidePublishMenu()
            else -> {} }
    }

    private fun performStepDelete(stepId: String) {
        showProgress()
        stepDeleteRepository.deleteStep(
            stepId,
            createStepDeleteBody(stepId)
        )
    }

    private fun createStepDeleteBody(stepId: String): StepDeleteBody =
        StepDeleteBody().apply {
            // The step id is converted with toInt, so it must be a numeric string. Any other value
            // throws NumberFormatException.
            step_id = stepId.toInt()
        }

    private fun openStepEditor(step: TourSteps) {
        // The step settings are parsed as EventData for the tooltip and generic editors before the
        // type is checked, even for textSlide steps.
        val stepData = Gson().fromJson(step.step_settings, EventData::class.java)
        tour?.let {
            when {
                step.step_type == "smartTip" -> {
                    replaceFragment(
                        R.id.container,
                        CreateToolTipStepFragment.FACTORY.newInstance(
                            it.tour_id.toString(),
                            it.tour_title,
                            step.step_type,
                            stepData,
                            step
                        )
                    )
                }

                "textSlide" == step.step_type -> {
                    // textSlide settings are parsed again as tutorial settings. Null settings or a
                    // null parse result leave the editor unopened.
                    val tutorialData = Gson().fromJson(
                        step.step_settings ?: return,
                        TutorialStepSettings::class.java
                    ) ?: return

                    // A tutorial step whose stepType is "pdf" opens the PDF editor. Any other
                    // tutorial step opens the text tutorial editor.
                    if ("pdf" == tutorialData.stepType) {
                        val fragment = CreateTutorialPDFStepFragment()
                        fragment.setTourStep(step)
                        tour?.let { currentTour -> fragment.setTourPost(currentTour) }
                        pushFragment(
                            R.id.container, fragment,
                            CreateTutorialPDFStepFragment::class.java.simpleName
                        )
                    } else {
                        val fragment = IPSDKCreateTutorialStepFragment()
                        fragment.setTourSteps(step)
                        tour?.let { currentTour -> fragment.setTourPost(currentTour) }
                        pushFragment(
                            R.id.container, fragment,
                            IPSDKCreateTutorialStepFragment::class.java.simpleName
                        )
                    }
                }

                else -> {
                    // Any step type not handled above opens the generic step editor, which
                    // replaces the current fragment instead of pushing onto the back stack.
                    replaceFragment(
                        R.id.container,
                        EditStepFragment.newInstance(
                            it.tour_id.toString(),
                            it.tour_title,
                            step.step_type,
                            stepData,
                            step
                        )
                    )
                }
            }
        }
    }

    /**
     * Reached only for "image" steps from onStepEdit, so the smartTip branch does not apply on
     * that path. Image steps open the image editor with the step's data.
     */
    private fun openStepFragmentByType(step: TourSteps) {
        if (tour != null) {
            if ("smartTip" == step.step_type) {
                pushFragment(
                    R.id.container,
                    CreateToolTipStepFragment().also { it.setPendingStep(step) },
                    "javaClass"
                )
            } else {
                val fragment = ImageEditorFragment()
                fragment.setStepData(step)
                pushFragment(R.id.container, fragment, "javaClass")
            }
        }
    }

    /**
     * Update step order
     */
    private fun updateStepOrder(tourId: String, updatedArray: JSONArray) {
        val groupOrderArray = JSONArray()
        val groupJSONObject = JSONObject()
        // The request body carries the tour id and the full array of step id/order pairs built by
        // onStepOrderChanged.
        val stepUpdateOrderBody = StepUpdateOrderBody().apply {
            this.tour_id = tourId
            this.json = updatedArray
        }
        try {
            groupJSONObject.put("tour_id", tourId)
            groupJSONObject.put("json", stepUpdateOrderBody.json)
            groupOrderArray.put(groupJSONObject)
        } catch (e: JSONException) {
            Timber.e("Exception caught while update step order ==>> %s", e.message)
        }
        showProgress()
        // The response arrives in onStepOrderUpdated, which hides the progress bar.
        stepUpdateOrderRepository.updateOrder(stepUpdateOrderBody)

    }

    private fun showUnpublishDialog(tour: TourPostTour) {
        // Confirming sends the same publish request. onPublishResult treats it as an unpublish
        // because the tour's is_published is "1".
        CommonUtil.showAlertDialog(
            mContext,
            "",
            getString(R.string.un_publish_guide_message),
            getString(R.string.unpublish),
            getString(R.string.ipsdk_cancel),
            DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    publishTour(tour)
                }
            }
        )
    }

    /**
     * Every load creates a new adapter and a new drag helper, so a reload after a delete or failed
     * reorder starts from the server's data.
     */
    override fun onTourLoaded(tourPostTour: TourPostTour) {
        hideProgress()
        // Set the linear layout manager to the recyclerView
        view?.findViewById<RecyclerView>(R.id.rv_stepList)?.layoutManager =
            GridLayoutManager(mContext, 1)
        // Now Set the Adapter
        adapter = ICSDKStepListAdapter(mContext)
        tour = tourPostTour
        checkAccessRights()
        // The adapter receives the tour's own steps list through a cast rather than a copy, so
        // reorders and removals made by the adapter act on that same list.
        adapter.updateData(
            tourPostTour,
            tourPostTour.steps as MutableList<TourSteps>,
            hasEditAccess,
            this,
            appSessionManager
        )
        // Enables drag and drop reordering of the steps
        itemTouchHelper = ItemTouchHelper(StepListDragCallback(adapter))
        itemTouchHelper!!.attachToRecyclerView(view?.findViewById(R.id.rv_stepList))

        // Send broadcast for step count change
        if (tourPostTour.steps != null) {
            sendStepCountBroadcast(tourPostTour)
        }

        when {
            // When the list is empty, the adapter is never attached to the RecyclerView. The empty
            // container, add-step area and guide-me logic take over.
            tourPostTour.steps.isEmpty() -> {
                showEmptyState()
                updateGuideMeButton()
                hidePublishMenu()
                hideShowMeButton()
                updateAddStepVisibility(tourPostTour)
            }

            else -> {
                // The row-click listener is set and the adapter attached only when there is at
                // least one step.
                adapter.setOnItemSelectListener(this)
                view?.findViewById<RecyclerView>(R.id.rv_stepList)?.adapter = adapter

                updateGuideMeButtonStyle()
                updateAddStepVisibility(tourPostTour)

                // Publish/Unpublish icon
                if (tourPostTour.is_published == "1")
                    showUnpublishIcon()
                else
                    showPublishIcon()
                updateMenuForRole()
                // This runs last so the tooltip check inside it can hide the show-me button again
                // after the item-count check has shown it.
                updateShowMeButton()
            }
        }
    }

    /**
     * Hides the list and the publish item and shows the add-new-step prompt. showAddStepLayout
     * still keeps upload tutorials that already have steps hidden.
     */
    private fun showEmptyState() {
        view?.findViewById<RecyclerView>(R.id.rv_stepList)?.visibility = View.GONE
        view?.findViewById<ConstraintLayout>(R.id.cl_emptyContainer_rootView)
            ?.visibility = View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.tv_emptyContainer_description)
            ?.text = mContext.resources.getString(R.string.ipsdk_add_new_step)
        view?.findViewById<AppCompatButton>(R.id.btn_stepList_guideMe)
            ?.visibility = View.GONE
        menuItemPublish.isVisible = false
        showAddStepLayout()
    }

    private fun updateShowMeButton() {
        // The show-me button is shown only when the adapter exists and has rows. Tooltip tours
        // then hide it again below.
        if (::adapter.isInitialized) {
            if (adapter.itemCount > 0) {
                view?.findViewById<AppCompatButton>(R.id.btn_stepList_showMe)
                    ?.visibility = View.VISIBLE
            }
        }
        tour?.let {
            // Tooltip flow: no 'show me'
            val isToolTip = it.tour_type?.contains("smartTip") == true
            if (isToolTip) {
                view?.findViewById<AppCompatButton>(R.id.btn_stepList_showMe)?.visibility =
                    View.GONE
                return
            }
        }
    }

    private fun hideShowMeButton() {
        view?.findViewById<AppCompatButton>(R.id.btn_stepList_showMe)
            ?.visibility = View.GONE
    }

    private fun hideAddStepLayout() {
        view?.findViewById<LinearLayout>(
            R.id.add_step_layout
        )?.visibility = View.GONE
    }

    private fun showAddStepLayout() {
        // Upload tutorials may hold only one set of steps: the add-step area shows only while the
        // tour has no steps. Other tours always show it here.
        if ("upload" == CommonUtil.instance.parseTourSettings(tour?.tour_settings)?.tutorialTourType) {
            tour?.let {
                if (it.steps.size > 0) {
                    hideAddStepLayout()
                } else {
                    view?.findViewById<LinearLayout>(
                        R.id.add_step_layout
                    )?.visibility = View.VISIBLE
                }
            }
        } else {
            view?.findViewById<LinearLayout>(
                R.id.add_step_layout
            )?.visibility = View.VISIBLE
        }
    }

    private fun updateGuideMeButton() {
        tour?.let {
            val steps = it.steps
            // Tooltip flow: show the preview button only once steps exist
            val isToolTip = it.tour_type?.contains("smartTip") == true
            // For tooltip tours with steps, the guide-me button becomes a preview button with the
            // play icon. In every other case it is hidden.
            if (isToolTip && steps != null && !steps.isEmpty()) {
                hideShowMeButton()
                view?.findViewById<AppCompatButton>(R.id.btn_stepList_guideMe)
                    ?.visibility =
                    View.VISIBLE
                view?.findViewById<AppCompatButton>(R.id.btn_stepList_guideMe)?.text =
                    mContext.getString(R.string.cipsdk_preview)
                view?.findViewById<AppCompatButton>(R.id.btn_stepList_guideMe)
                    ?.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ip_sdk_play_guide_icon, 0, 0, 0
                    )
                return
            }
            view?.findViewById<AppCompatButton>(R.id.btn_stepList_guideMe)
                ?.visibility = View.GONE
        }
    }

    private fun updateGuideMeButtonStyle() {
        val currentTour = tour ?: return

        when {
            // Tooltip tours swap show-me for a preview button with the preview icon. Onboarding
            // tours hide the button, and all other types show it with its layout defaults.
            currentTour.tour_type?.contains("smartTip") == true -> {
                hideShowMeButton()

                view?.findViewById<AppCompatButton>(R.id.btn_stepList_guideMe)?.visibility =
                    View.VISIBLE
                view?.findViewById<AppCompatButton>(R.id.btn_stepList_guideMe)?.text =
                    mContext.getString(R.string.cipsdk_preview)
                view?.findViewById<AppCompatButton>(R.id.btn_stepList_guideMe)
                    ?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icsdk_ic_preview, 0, 0, 0)
            }

            currentTour.tour_type?.contains("onboarding_tour") == true -> {
                view?.findViewById<AppCompatButton>(R.id.btn_stepList_guideMe)
                    ?.visibility = View.GONE
            }

            else -> {
                view?.findViewById<AppCompatButton>(R.id.btn_stepList_guideMe)
                    ?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows the menu item with the publish icon, meaning the tour is not published yet.
     */
    private fun showPublishIcon() {
        showPublishMenu()
        menuItemPublish.icon =
            ContextCompat.getDrawable(mContext, R.drawable.ipsdk_ic_publish_icon)
    }


    /**
     * Shows the menu item with the unpublish icon, meaning the tour is currently published.
     */
    private fun showUnpublishIcon() {
        showPublishMenu()
        menuItemPublish.icon =
            ContextCompat.getDrawable(mContext, R.drawable.ipsdk_ic_unpublish_icon)
    }

    private fun hidePublishMenu() {
        menuItemPublish.isVisible = false
    }

    private fun showPublishMenu() {
        menuItemPublish.isVisible = true
    }

    private fun showPublishResultDialog(stepType: String, categoryStatus: String) {
        // The publish confirmation dialog gets the tour type and the category status taken from
        // the "is_published" argument.
        CommonUtil.instance.showGuidePublishedDialog(
            mContext,
            getString(R.string.ipsdk_ok),
            null,
            stepType,
            categoryStatus,
            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        )
    }

    override fun onStepDeleted(
        stepDeleteApiResponse: StepDeleteApiResponse,
        stepId: String
    ) {
        hideProgress()
        Toast.makeText(
            mContext, mContext.resources.getString(
                R.string.ipsdk_step_deleted
            ), Toast.LENGTH_SHORT
        ).show()
        // After a step is removed, the remaining steps are renumbered and sent to the server. For
        // example, deleting step 2 of 3 sends the old steps 1 and 3 as orders 1 and 2. An empty
        // list sends nothing.
        adapter.removeStep(stepId)
        if (adapter.itemCount > 0) {
            onStepOrderChanged(tourId)
        }

    }

    /**
     * Resets the local tour to zero steps and an empty list and broadcasts the new count, so other
     * screens drop their old step totals.
     */
    override fun onStepsEmpty() {
        showEmptyState()
        hidePublishMenu()
        hideShowMeButton()
        tour?.let {
            it.step_count = "0"
            it.steps = ArrayList()
            sendStepCountBroadcast(it)
        }
    }

    override fun onStepOrderUpdated(stepUpdateOrderApiResponse: StepUpdateOrderApiResponse) {
        hideProgress()

        // A failed reorder reloads the order kept on the server; a stored one rebinds the rows so
        // their numbers and click positions follow the new order.
        if (stepUpdateOrderApiResponse.error == true) {
            loadSteps()
        } else {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * The tour passed in carries the state sent with the request. "0" means it has just been
     * published, and any other value means it has just been unpublished, so the local flag,
     * adapter, icon and add-step area are flipped to match.
     */
    override fun onPublishResult(
        tourPublishApiResponse: TourPublishApiResponse,
        tourPostTour: TourPostTour
    ) {
        menuItemPublish.isEnabled = true
        hideProgress()
        val categoryStatus: String = isPublished
        when (tourPostTour.is_published) {
            "0" -> {
                tour?.is_published = "1"
                adapter.updatePublishState("1")
                showUnpublishIcon()
                hideAddStepLayout()
                showPublishResultDialog(tourPostTour.tour_type, categoryStatus)
            }

            else -> {
                tour?.is_published = "0"
                adapter.updatePublishState("0")
                showPublishIcon()
                showAddStepLayout()
                showMessage(getString(R.string.ipsdk_guide_unpublished))
            }
        }

        // Broadcast the new publish state
        broadcastPublishState(tour!!)
    }

    /**
     * This handler is shared by the load, delete, reorder and publish callbacks. It always
     * re-enables the publish item.
     */
    override fun onError(message: String?) {
        hideProgress()
        showError(message)
        menuItemPublish.isEnabled = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The preview is started here so that it runs after finishEditing has closed the editor
        // activity.
        if (pendingPreview) launchPreview()
        LocalBroadcastManager.getInstance(mContext)
            .unregisterReceiver(publishReceiver)
    }

    // Adapter Listeners
    override fun onStepSelected(mTourSteps: List<TourSteps>, position: Int) {
        // Onboarding tours open no slideshow. Other tours open at the tapped position, with the
        // user's CDN signature for loading the media.
        tour?.let {
            // Onboarding tours have no slideshow
            if (it.tour_type?.contains("onboarding_tour") == true) return
            val slideshowFragment = IPSDKSlideshowFragment.create(
                mTourSteps, appSessionManager.user.cdnSignature, position,
                tourTitle
            )
            showFragment(
                R.id.container,
                slideshowFragment,
                IPSDKSlideshowFragment::class.java.name
            )
        }
    }

    override fun onListRefresh() {
        // A refresh request from the adapter reloads the whole tour from the server.
        loadSteps()
    }

    override fun onStepDeleteConfirmed(step_id: String) {
        performStepDelete(step_id)
    }

    /**
     * Image steps open the image editor, video steps the video step fragment, and every other type
     * goes through openStepEditor.
     */
    override fun onStepEdit(step: TourSteps) {
        if ("image" == step.step_type) {
            openStepFragmentByType(step)
        } else if ("video" == step.step_type) {
            showVideoStep(step)
        } else {
            openStepEditor(step)
        }
    }

    override fun onBackPressed() {
        // When the fragment is no longer attached there is no activity to pop from, so the call
        // does nothing.
        if (!isAdded) {
            return
        }

        // Close this screen
        val activity: FragmentActivity = requireActivity()
        activity.supportFragmentManager.popBackStackImmediate()
    }

    /**
     * Renumbers the adapter's steps in place from 1, in their current list order, then sends them
     * to the server. For example, a drag that leaves [C, A, B] gives C=1, A=2, B=3. A null tourId
     * is sent as the text "null".
     */
    override fun onStepOrderChanged(tourId: String?) {
        val tourSteps: List<TourSteps?> = adapter.getTourStepItems()
        for (i in tourSteps.indices) {
            currentStepId = tourSteps[i]?.step_id
            tourSteps[i]?.step_order = (i + 1).toString()
            currentStepOrder = tourSteps[i]?.step_order
        }
        // Send step order update to service
        val updatedArray = JSONArray()
        try {
            for (i in tourSteps.indices) {
                val itemJson = JSONObject()
                itemJson.put("step_id", tourSteps[i]?.step_id)
                itemJson.put("step_order", tourSteps[i]?.step_order)
                updatedArray.put(itemJson)
            }
        } catch (e: Exception) {
            if (CommonUtil.debugLogging) {
                Timber.e("Exception caught while update step order ==>> %s", e.message)
            }
        }
        updateStepOrder(tourId.toString(), updatedArray)
    }

    /**
     * Session expired: log out and show the login screen
     */
    override fun onComplete() {
        // The inherited default runs first. Then the session is logged out and the login screen
        // replaces this one.
        super<TourLoadCallback>.onComplete()
        Toast.makeText(mContext, getString(R.string.ipsdk_session_expire), Toast.LENGTH_SHORT)
            .show()
        appSessionManager.logout()
        loadFragment(LoginFragment(), "LoginFragment")
    }

    override fun onDragStateChanged(viewHolder: ICSDKStepListAdapter.StepViewHolder?) {
        // Drags start only once the ItemTouchHelper exists, that is, after the first onTourLoaded.
        if (viewHolder != null && itemTouchHelper != null) {
            itemTouchHelper!!.startDrag(viewHolder)
        }
    }

    /**
     * Loads the step-count badge drawable and tints it with the light chat fill colour using an
     * SRC_IN filter.
     */
    fun tintCountBadgeLight() {
        val drawable =
            ContextCompat.getDrawable(mContext, R.drawable.ipsdk_ic_green_count_step)
        drawable?.let {
            it.setColorFilter(
                ContextCompat.getColor(mContext, R.color.ilsdk_ilsdk_background_fill_chat_chat),
                PorterDuff.Mode.SRC_IN
            )
        }
    }

    /**
     * Same as tintCountBadgeLight, but tints the badge with the primary colour.
     */
    fun tintCountBadgePrimary() {
        val drawable =
            ContextCompat.getDrawable(mContext, R.drawable.ipsdk_ic_green_count_step)
        drawable?.let {
            it.setColorFilter(
                ContextCompat.getColor(mContext, R.color.ilsdk_colorPrimary),
                PorterDuff.Mode.SRC_IN
            )
        }
    }

    companion object {
        /**
         * Creates the fragment without arguments, so tourId stays null and no tour is loaded.
         */
        fun newInstance(): ICSDKStepListFragment {
            return ICSDKStepListFragment()
        }

        /**
         * Packs the arguments that onCreateView reads. The category status is stored under
         * "is_published", and a null value there is read back as "1".
         */
        fun createDefault(
            tour_id: String,
            tour_title: String,
            category_status: String? = "1"
        ): ICSDKStepListFragment {
            return ICSDKStepListFragment().apply {
                arguments = Bundle().apply {
                    putString("tour_id", tour_id)
                    putString("tour_title", tour_title)
                    putString("is_published", category_status)
                }
            }
        }
    }
}
