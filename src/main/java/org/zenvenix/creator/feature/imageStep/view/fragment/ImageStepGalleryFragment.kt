package org.zenvenix.creator.feature.imageStep.view.fragment

import GarroNia.OPEN_BRACE.AppUtil
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.HorizontalImageAdapter
import GarroNia.OPEN_BRACE.ImagePickerHelper
import GarroNia.OPEN_BRACE.StepDragCallback
import GarroNia.OPEN_BRACE.StepPostCallback

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson

import java.util.Collections

import okhttp3.RequestBody

import org.zenvenix.creator.R
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.imageStep.view.adpter.ImagePagerAdapter
import org.zenvenix.creator.feature.postStep.StepDataRepository
import org.zenvenix.creator.feature.uploadImage.UploadImageRepository
import org.zenvenix.creator.restapi.model.ImageItemData
import org.zenvenix.creator.restapi.model.ImageResultData
import org.zenvenix.creator.restapi.model.ImageStepInfo
import org.zenvenix.creator.restapi.model.ShapeHolderDTO
import org.zenvenix.creator.restapi.model.StepImageUploadData
import org.zenvenix.creator.restapi.model.StepPostApiResponse
import org.zenvenix.creator.restapi.model.StepPostBody
import org.zenvenix.creator.util.CommonUtil
import org.zenvenix.creator.util.ProgressDialogUtil

import rx.Observable
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * This fragment displays step images in a viewpager and using horizontal list, it allows to add,
 * duplicate, edit and delete the step images and create steps from these images.
 */
class ImageStepGalleryFragment : BaseFragment(), HorizontalImageAdapter.ImageActionListener,
    HorizontalImageAdapter.ImageMoveListener, View.OnClickListener, View.OnTouchListener,
    ImageEditorFragment.EditorFragmentListener {

    private lateinit var context: Context
    private lateinit var imageStepInfo: ImageStepInfo
    private lateinit var viewPager: ViewPager
    private lateinit var horizontalRecyclerView: RecyclerView
    private lateinit var deleteView: AppCompatTextView
    private lateinit var editView: AppCompatTextView
    private lateinit var copyView: AppCompatTextView
    private lateinit var addImagesView: AppCompatImageView
    private lateinit var imagePagerAdapter: ImagePagerAdapter
    internal lateinit var horizontalImageAdapter: HorizontalImageAdapter
    private lateinit var toolbar: Toolbar
    private lateinit var imageOptionsLayout: LinearLayout
    private lateinit var containerLayout: ConstraintLayout
    private lateinit var saveView: AppCompatTextView
    private lateinit var touchHelper: ItemTouchHelper
    private var rootView: View? = null
    private lateinit var uploadImageRepository: UploadImageRepository
    private lateinit var tourId: String
    private var stepCount: Int = 0
    private var tourTitle: String? = null
    private lateinit var itemIterator: MutableIterator<StepPostBody>
    private var imageItemList: ArrayList<ImageItemData> = ArrayList()
    private var progressDialog: Dialog? = null
    private var dragOffsetX = 0
    private var dragOffsetY = 0
    private fun initProgressDialog(context: Context) {
        progressDialog = ProgressDialogUtil.createProgressDialog(context)
    }

    // =========================================================================
    //  Progress dialog helpers
    // =========================================================================

    private fun showProgress() {
        // Showing a dialog on a finishing activity can throw, so the dialog is skipped in that
        // case.
        if (progressDialog != null && !progressDialog!!.isShowing && !requireActivity().isFinishing) {
            progressDialog!!.show()
        }
    }

    private fun hideProgress() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }


    private fun readArguments() {
        // The cast fails if the image step data argument is missing, so always create this
        // fragment through newInstance.
        imageStepInfo = arguments?.getSerializable(ARG_IMAGE_STEP_DATA) as ImageStepInfo
        this.tourTitle = arguments?.getString(ARG_TOUR_TITLE)
        // tourId must hold a number, because toStepPostBody converts it with toInt().
        tourId = imageStepInfo.getTourId()
        stepCount = imageStepInfo.getStepCount()
        // From here on imageItemList is the source of truth. Both adapters are refilled from it
        // after every insert, move or removal.
        imageItemList = imageStepInfo.getImageList()
    }

    private fun bindViews(view: View) {

        viewPager = view.findViewById(R.id.vp_steps)
        horizontalRecyclerView = view.findViewById(R.id.horizontal_recycler_view)
        editView = view.findViewById(R.id.iv_edit)
        deleteView = view.findViewById(R.id.iv_delete)
        copyView = view.findViewById(R.id.iv_copy)
        addImagesView = view.findViewById(R.id.iv_add_images)
        toolbar = view.findViewById(R.id.toolbar)
        saveView = view.findViewById(R.id.tv_toolbar_save)
        imageOptionsLayout = view.findViewById(R.id.ll_image_options)
        containerLayout = view.findViewById(R.id.cl_container)
        imageOptionsLayout.setOnTouchListener(this)
        editView.setOnClickListener(this)
        deleteView.setOnClickListener(this)
        copyView.setOnClickListener(this)
        addImagesView.setOnClickListener(this)
        saveView.setOnClickListener(this)
        saveView.visibility = View.GONE
        // The progress dialog is built here once, with the context that onCreate captured.
        initProgressDialog(context)
        setupToolbar()
        setupViewPager()
        setupHorizontalList()
    }

    /**
     * Adds images list into the viewpager adapter.
     */
    private fun setupViewPager() {
        imagePagerAdapter = ImagePagerAdapter(context)
        viewPager.setAdapter(imagePagerAdapter)
        imagePagerAdapter.addImages(imageItemList)
        // Page changes move the thumbnail selection. See PageChangeListener.
        viewPager.addOnPageChangeListener(PageChangeListener(this))
    }

    /**
     * Adds images in horizontal recyclerview, images can be reordered by using touch helper attached with it.
     */
    private fun setupHorizontalList() {
        val layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        horizontalRecyclerView.setLayoutManager(layoutManager)
        horizontalImageAdapter = HorizontalImageAdapter(context, this, this)
        // The drag callback works on the horizontal adapter. moveImage then mirrors the new order
        // into imageItemList and the pager.
        val callback: ItemTouchHelper.Callback = StepDragCallback(horizontalImageAdapter)
        touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(horizontalRecyclerView)
        horizontalRecyclerView.adapter = horizontalImageAdapter
        horizontalImageAdapter.addImages(imageItemList)
    }

    /**
     * Hides the activity's action bar and sets up this screen's toolbar with a back button and the tour title.
     */
    private fun setupToolbar() {
        val activity = activity
        val actionBar =
            if (activity != null) (activity as IPSDKHomeDialogActivity).supportActionBar else null
        actionBar?.hide()
        if (actionBar != null) {
            actionBar.title = ""
        }
        toolbar!!.setNavigationIcon(resources.getDrawable(R.drawable.ipsdk_ic_back_arrow))
        toolbar!!.setNavigationOnClickListener { _: View? ->
            //show a discard alert dialog
            showDiscardDialog()
        }
        val tvTitle = toolbar!!.findViewById<AppCompatTextView>(R.id.tv_toolbar_title)
        if (tourTitle != null) {
            tvTitle.text = tourTitle
        }
    }

    private fun showDiscardDialog() {
        CommonUtil.showConfirmDialog(
            context,
            getString(R.string.discard_edited_image),
            getString(R.string.discard),
            getString(R.string.ipsdk_cancel)
        ) { _: DialogInterface?, which: Int ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                closeFragment()
            }
        }
    }

    // =========================================================================
    //  Guard / utility helpers
    // =========================================================================

    /**
     * Returns true and shows a toast when any image is still uploading.
     * Used to block saving during uploads.
     */
    private fun hasUploadingImage(): Boolean {
        for (img in imageItemList) {
            if (img.isImageUploading() && img.isImageUploading()) {
                Toast.makeText(context, getString(R.string.image_uploading_message), Toast.LENGTH_SHORT).show()
                return true
            }
        }
        return false
    }

    /**
     * Shows a warning toast if the image at [position] is currently uploading.
     *
     * @return true if the image is busy, false otherwise.
     */
    private fun warnIfImageUploading(position: Int): Boolean {
        // position comes from the pager, so it is assumed to be a valid index into imageItemList.
        if (imageItemList[position].isImageUploading()) {
            Toast.makeText(context, getString(R.string.image_uploading_message), Toast.LENGTH_SHORT).show()
            return true
        }
        return false
    }

    /**
     * Marks the image whose [StepPostBody.step_image] matches as added to the server.
     */
    private fun markStepAdded(stepPostBodyRes: StepPostBody) {
        for ((index, item) in imageItemList.withIndex()) {
            // Items are matched by step image id, so every item that shares the posted id is
            // marked.
            if (item.getStepImageId() == stepPostBodyRes.step_image) {
                val image = imageItemList[index]
                image.setStepAdded(true)
                imageItemList[index] = image
            }
        }
    }

    private fun getCurrentPosition(): Int {
        return viewPager.currentItem
    }

    // =========================================================================
    //  Save flow
    // =========================================================================

    /**
     * Entry point when user taps Save.
     * 1. Check internet connectivity.
     * 2. Block if any image is still uploading.
     * 3. If there are unedited images, ask the user whether to remove them.
     * 4. Otherwise start uploading / posting steps.
     */
    private fun onSaveClicked() {
        // An offline save stops here, before any dialog or upload starts.
        if (!AppUtil.isConnected(context!!)) {
            CommonUtil.showOkAlert(context, getString(R.string.no_internet_message))
            return
        }

        // No save is allowed while any upload is running, because step ids are only known once it
        // finishes.
        if (hasUploadingImage()) return

        val notEditedList = ArrayList<ImageItemData>()
        for (img in imageItemList) {
            if (!img.isEdited()) notEditedList.add(img)
        }

        // If even one image is unedited, the user must remove it first. Nothing is posted while
        // unedited images remain.
        if (notEditedList.size > 0) {
            showRemoveItemsDialog(notEditedList)
        } else if (!startPendingImageUpload()) {
            // Only proceed to posting if no image had to be uploaded first
            uploadSteps()
        }
    }

    /**
     * Asks the user to confirm removing the unedited images.
     * If user confirms, removes them from list and proceeds to upload.
     */
    private fun showRemoveItemsDialog(notEditedList: ArrayList<ImageItemData>) {
        CommonUtil.showConfirmDialog(
            context,
            getString(R.string.step_validate),
            getString(R.string.ipsdk_ok),
            getString(R.string.ipsdk_cancel)
        ) { _: DialogInterface?, which: Int ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The unedited images are dropped from the list and both adapters are rebuilt from
                // it before uploading continues.
                imageItemList.removeAll(notEditedList)
                imagePagerAdapter.setImages(imageItemList)
                horizontalImageAdapter.setImages(imageItemList)
                if (!startPendingImageUpload()) uploadSteps()
            }
        }
    }

    /**
     * Posts every image that is not yet added as a step, one after another,
     * showing the progress dialog while posting.
     */
    private fun uploadSteps() {
        if (AppUtil.isConnected(context!!)) {
            // The iterator is a field because postStep's success callback pulls the next body from
            // it. That gives one request at a time, in list order.
            itemIterator = getStepList().iterator()
            // With nothing left to post, no progress is shown and the screen stays open.
            if (itemIterator.hasNext()) {
                showProgress()
                postStep(itemIterator.next())
            }
        } else {
            CommonUtil.showOkAlert(context, getString(R.string.no_internet_message))
        }
    }

    /**
     * Scans the image list for the first image that still lacks its step image id or step screen id.
     * Kicks off the upload and returns true if such an image was found.
     *
     * @return true if an upload was started (caller must NOT call uploadSteps()),
     *         false if all images are already uploaded (caller can call uploadSteps()).
     */
    private fun startPendingImageUpload(): Boolean {
        for ((index, item) in imageItemList.withIndex()) {
            // An id of 0 means the pair was never uploaded, or a failed upload reset it. Such
            // images are uploaded again here.
            if (item.getStepImageId() == 0 || item.getStepScreenId() == 0) {

                markImageUploading(index)

                // The item's hash code is passed along in place of its index. Results are written
                // back by matching it, so a reorder during the upload still finds the item.
                uploadImageFiles(item.getImagePath()!!, item.getOriginalImagePath()!!, item.hashCode())

                showInfoMessage(getString(R.string.image_uploading_message))
                return true
            }
        }
        return false
    }

    /**
     * Converts all image queue items that have not yet been posted as steps
     * into StepPostBody objects ready for the API.
     */
    private fun getStepList(): ArrayList<StepPostBody> {
        val bodyList = ArrayList<StepPostBody>()
        // Orders continue after the steps already posted, also when a save is retried.
        stepCount = imageStepInfo.getStepCount() + imageItemList.count { it.isStepAdded() }
        for (item in imageItemList) {
            // Items already marked by markStepAdded are skipped, so a retry after an error does
            // not post them again.
            if (!item.isStepAdded()) {
                val body = toStepPostBody(item)
                bodyList.add(body)
            }
        }
        return bodyList
    }

    /**
     * Maps an [ImageItemData] to a [StepPostBody] model for the server API.
     */
    private fun toStepPostBody(imageData: ImageItemData): StepPostBody {
        val stepPostBody = StepPostBody()
        stepPostBody.tour_id = tourId.toInt()
        stepPostBody.step_title = imageData.getStepTitle()
        stepPostBody.step_image = imageData.getStepImageId()
        stepPostBody.step_description = ""
        stepPostBody.step_type = "image"
        stepPostBody.step_settings = imageData.getStepSetting()
        stepPostBody.step_screen = imageData.getStepScreenId()
        stepPostBody.step_url = "http"
        stepPostBody.step_audio = "http"
        stepPostBody.step_audio_text = imageData.getStepTitle()
        stepPostBody.setStep_video_id(0)
        // Each body consumes the next order number. With stepCount 3 and two pending items, the
        // orders are 4 and 5, and stepCount ends at 5.
        stepCount = stepCount + 1
        stepPostBody.step_order = stepCount
        return stepPostBody
    }

    /**
     * Posts a single step to the API. On success it continues with the next step from
     * [itemIterator] and closes the screen after the last one.
     */
    private fun postStep(stepPostBody: StepPostBody) {

        val stepPostCallback = object : StepPostCallback {
            override fun onSuccess(stepPostApiResponse: StepPostApiResponse) {
                // Each success marks the step just posted and sends the next one. After the last
                // one the progress dialog is dismissed and the screen is popped.
                if (itemIterator.hasNext()) {
                    markStepAdded(stepPostBody)
                    postStep(itemIterator.next())
                } else {
                    hideProgress()
                    closeFragment()
                }
            }

            override fun onError(msg: String?) {
                // On an error the chain stops. The steps posted so far keep their added flag, and
                // the rest are posted on the next save.
                hideProgress()
                showErrorMessage(msg)
                if (CommonUtil.debugLogging) { // To check debug logging is enabled or not
                    Timber.e("Error in uploading steps $msg")

                }
            }
        }
        val stepDataRepository = StepDataRepository(context!!)
        stepDataRepository.setResponseListener(stepPostCallback)
        stepDataRepository.submitStep(stepPostBody)
    }

    // =========================================================================
    //  Save button visibility
    // =========================================================================

    /**
     * Shows or hides the Save button based on whether any image has been edited.
     * Called after edits and deletions to keep the save menu state accurate.
     */
    private fun updateSaveButton() {
        if (hasEditedImages()) {
            saveView.visibility = View.VISIBLE
        } else {
            saveView.visibility = View.GONE
        }
    }

    private fun hasEditedImages(): Boolean {
        for (img in imageItemList) {
            if (img.isEdited()) return true
        }
        return false
    }

    // =========================================================================
    //  Add / Copy / Delete images
    // =========================================================================

    /**
     * Opens the gallery image picker after checking storage permission (API 22+).
     */
    private fun onAddImagesClicked() {
        // The storage permission check runs on API 22 and above. On older versions the picker
        // opens directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // If permission has to be requested, the picker is opened later from
            // onRequestPermissionsResult.
            if (!hasStoragePermission()) return
        }
        launchImagePicker()
    }

    /**
     * Creates a copy of the currently visible image using [ImageItemData.duplicate]
     * and inserts it immediately after the current position in both
     * [imageItemList] and the horizontal adapter.
     */
    private fun duplicateCurrentImage() {
        if (imageItemList.size > 0) {
            // The copy goes right after the visible image. From index 2, it lands at 3 and the
            // pager moves to it.
            val currentIndex = viewPager.currentItem
            val currentItem = imageItemList[currentIndex]
            val newImage = currentItem.duplicate(currentItem)
            val insertIndex = currentIndex + 1
            imageItemList.add(insertIndex, newImage)
            horizontalImageAdapter.insertImage(newImage, insertIndex)
            horizontalImageAdapter.selectItem(insertIndex)
            imagePagerAdapter.setImages(imageItemList)
            viewPager.setCurrentItem(insertIndex)
        }
    }

    /**
     * Removes the currently visible image from the list, the pager and the horizontal list.
     * If the list becomes empty, closes the fragment.
     */
    private fun deleteCurrentImage() {
        val currentIndex = viewPager.currentItem
        imageItemList.removeAt(currentIndex)
        imagePagerAdapter.setImages(imageItemList)
        horizontalImageAdapter.removeImage(currentIndex)
        // Deleting the last image leaves nothing to save, so the screen closes.
        if (horizontalImageAdapter.itemCount == 0) {
            closeFragment()
        } else {
            updateSaveButton()
        }
    }

    private fun closeFragment() {
        // Both discard and a successful save end by popping this fragment off the back stack.
        requireActivity().supportFragmentManager.popBackStackImmediate()
    }

    // =========================================================================
    //  Permissions
    // =========================================================================

    /**
     * Requests READ_EXTERNAL_STORAGE permission if not already granted.
     *
     * @return true if permission is already granted, false if the request was initiated.
     */
    private fun hasStoragePermission(): Boolean {
        val status = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
        val permissionList = ArrayList<String>()
        if (status != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (permissionList.isNotEmpty()) {
            // The request code must match the one checked in onRequestPermissionsResult.
            requestPermissions(permissionList.toTypedArray(), REQUEST_CODE_APP_PERMISSION)
            return false
        }
        return true
    }

    // =========================================================================
    //  Gallery / Camera result handling
    // =========================================================================

    /**
     * Launches the system image picker and delivers the result to [galleryLauncher].
     */
    private fun launchImagePicker() {
        ImagePickerHelper.launchPicker(context, true, galleryLauncher)
    }

    /**
     * Activity result launcher for pick selected images.
     */
    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            val selectedImages = ArrayList<ImageItemData>()
            var isLargeImageFound = false
            var isSizeZeroImageFound = false
            val clipData = data?.clipData
            if (clipData != null) {
                // A multi-select result arrives in clipData. A single pick arrives in data.data
                // instead.
                for (i in 0 until clipData.itemCount) {
                    val item = clipData.getItemAt(i)
                    val uri = item.uri
                    val path = uri.let { ImagePickerHelper.getPathFromUri(context, it) }
                    if (path != null) {
                        val imageItemData = ImageItemData()
                        imageItemData.setImagePath(path)
                        imageItemData.setOriginalImagePath(path)
                        val size = AppUtil.getFileSizeMb(path)
                        // Size 0 marks the file as corrupt. Below 5 it is accepted, and 5 or more
                        // counts as large and is left out.
                        if (size == 0f) {
                            isSizeZeroImageFound = true
                        }else if (size < 5) {
                            selectedImages.add(imageItemData)
                        } else {
                            isLargeImageFound = true
                        }
                    }
                }
            } else {
                val uri = data?.data
                if (uri != null) {
                    val path = ImagePickerHelper.getPathFromUri(context, uri)
                    if (path != null) {
                        val imageItemData = ImageItemData()
                        imageItemData.setImagePath(path)
                        imageItemData.setOriginalImagePath(path)
                        val size = AppUtil.getFileSizeMb(path)
                        if (size == 0f) {
                            isSizeZeroImageFound = true
                        }else if (size < 5) {
                            selectedImages.add(imageItemData)
                        } else {
                            isLargeImageFound = true
                        }
                    }
                }
            }
            //if the file size is zero, treat it as corrupt and show an error message.
            if (isSizeZeroImageFound) {
                showCorruptImageError()
            } else {
                handlePickedImages(selectedImages, isLargeImageFound)
            }

        }
    }

    /**
     * Handles the list returned from the picker.
     * - If the list is empty, shows the image size error dialog.
     * - If [isLargeImageFound] is true, asks before adding the remaining images;
     *   otherwise adds them directly to the list.
     */
    private fun handlePickedImages(selectedImages: ArrayList<ImageItemData>?, isLargeImageFound: Boolean) {
        // An empty list here means every picked file was too large or had no path.
        if (selectedImages == null || selectedImages.isEmpty()) {
            showImageSizeError()
        } else {
            if (!isLargeImageFound) {
                insertImagesAfterCurrent(selectedImages)
            } else {
                // Large files are already left out of selectedImages. The dialog only asks whether
                // to add the rest.
                showMultipleSizeDialog(selectedImages)
            }
        }
    }

    /**
     * Shows an error when the collection has no items after filtering.
     */
    private fun showImageSizeError() {
        CommonUtil.showConfirmDialog(
            context, getString(R.string.image_size_validation_message),
            getString(R.string.ipsdk_ok),
            "",
            { _: DialogInterface?, _: Int -> }
        )
    }
    /**
     * Shows an error when a picked file has zero size.
     */
    private fun showCorruptImageError() {
        CommonUtil.showConfirmDialog(
            context, getString(R.string.corrupt_file_validation_message),
            getString(R.string.ipsdk_ok),
            "",
            { _: DialogInterface?, _: Int -> }
        )
    }

    /**
     * Asks whether to add the remaining images when some of the picked images were too large.
     */
    private fun showMultipleSizeDialog(selectedImages: ArrayList<ImageItemData>) {
        CommonUtil.showConfirmDialog(
            context, getString(R.string.multiple_image_size_validation_message),
            getString(R.string.ipsdk_ok),
            getString(R.string.cancel)
        ) { _: DialogInterface?, which: Int ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                insertImagesAfterCurrent(selectedImages)
            }
        }
    }

    /**
     * Inserts [selectedImages] into the list right after the currently visible image in both the
     * pager adapter and the horizontal adapter, then navigates the pager to the first inserted item.
     *
     * @param selectedImages valid, uploadable images to insert.
     */
    private fun insertImagesAfterCurrent(selectedImages: ArrayList<ImageItemData>) {
        val currentPosition = viewPager.currentItem
        val insertPosition = currentPosition + 1
        // Images are inserted after the visible one. With the pager on 2 and three picks, they
        // take 3, 4 and 5 and the pager shows 3.
        imageItemList.addAll(insertPosition, selectedImages)
        horizontalImageAdapter.insertImages(insertPosition, selectedImages)
        imagePagerAdapter.setImages(imageItemList)
        viewPager.setCurrentItem(insertPosition)
    }

    // =========================================================================
    //  Image editor
    // =========================================================================

    /**
     * Opens [ImageEditorFragment] for the image currently shown in the viewpager.
     * Passes the step title, the original image path, and any existing shape data parsed from JSON.
     */
    private fun openImageEditor() {
        val imageData = imageItemList[viewPager.currentItem]
        val imageEditorFragment = ImageEditorFragment()
        // The stored step setting is the shapes' JSON. Without it the editor opens with no shapes.
        val editorShapeDTO: ShapeHolderDTO? =
            if (imageData.getStepSetting() != null) Gson().fromJson(
                imageData.getStepSetting(),
                ShapeHolderDTO::class.java
            ) else null
        imageEditorFragment.configure(
            imageData.getStepTitle(), imageData.getOriginalImagePath(),
            editorShapeDTO, this
        )
        // The editor always starts from the original image path, so earlier edits are redrawn from
        // the stored shapes.
        addFragment(R.id.container, imageEditorFragment, "javaClass")
    }

    /**
     * Callback from [ImageEditorFragment] when edits are finished.
     * Updates the image path, shape data, and step title, marks the image as edited+uploading,
     * refreshes adapters, and kicks off the server upload.
     */
    override fun onEditCompleted(stepSetting: String?, stepTitle: String?, editedImage: String?) {
        val imageItem = imageItemList[viewPager.currentItem]
        imageItem.setImagePath(editedImage)
        imageItem.setStepSetting(stepSetting)
        imageItem.setStepTitle(stepTitle)
        imageItem.setEdited(true)
        // Setting the uploading flag before the upload blocks edit, copy, delete and save until
        // applyUploadResult clears it.
        imageItem.setImageUploading(true)

        // The index is read again from the pager, so the item edited is the one visible when
        // editing finished.
        imageItemList[viewPager.currentItem] = imageItem
        imagePagerAdapter.setImages(imageItemList)
        horizontalImageAdapter.notifyItemChanged(viewPager.currentItem)
        updateSaveButton()

        uploadImageFiles(imageItem.getImagePath()!!, imageItem.getOriginalImagePath()!!, imageItem.hashCode())
    }

    // =========================================================================
    //  Image upload to server
    // =========================================================================

    /**
     * Converts raw file paths to multipart [RequestBody] objects and delegates to [uploadImagePair].
     *
     * @param imagePath         path of the current (possibly edited) image, uploaded as step image.
     * @param originalImagePath path of the original image, uploaded as screen image.
     * @param itemHash          hash code of the image item, used to write back results.
     */
    private fun uploadImageFiles(imagePath: String, originalImagePath: String, itemHash: Int) {
        val imagePartBody = CommonUtil.filePathToRequestBody(context, imagePath)
        val imagePartScreen = CommonUtil.filePathToRequestBody(context, originalImagePath)
        // If either path cannot be made into a request body, no upload starts and the image is
        // no longer marked as uploading.
        if (imagePartBody != null && imagePartScreen != null) {
            uploadImagePair(imagePartBody, imagePartScreen, itemHash)
        } else {
            applyUploadResult(0, 0, itemHash)
        }
    }

    /**
     * Orchestrates the upload of a step-image + screen-image pair.
     * If no connectivity, marks upload as failed and shows an alert.
     *
     * @param imageStepRequestBody   multipart body for the step image.
     * @param imageScreenRequestBody multipart body for the screen image.
     * @param itemHash               hash code of the image item being uploaded.
     */
    private fun uploadImagePair(imageStepRequestBody: RequestBody, imageScreenRequestBody: RequestBody, itemHash: Int) {
        if (AppUtil.isConnected(context!!)) {
            uploadPairAndSave(imageStepRequestBody, imageScreenRequestBody, itemHash)
        } else {
            //upload is failed
            applyUploadResult(0, 0, itemHash)
            CommonUtil.showOkAlert(context, getString(R.string.no_internet_message))
        }
    }

    /**
     * Uploads step and screen images concurrently using [Observable.zip],
     * then saves the combined result.
     */
    private fun uploadPairAndSave(imageStepRequestBody: RequestBody, imageScreenRequestBody: RequestBody, itemHash: Int) {
        // zip emits only after both uploads return. If either fails, no result is combined.
        Observable.zip<StepImageUploadData, StepImageUploadData, ImageResultData>(
            uploadStepImage(imageStepRequestBody),
            uploadScreenImage(imageScreenRequestBody),
            { stepImageUpload: StepImageUploadData, screenImageUpload: StepImageUploadData ->
                combineUploadResults(stepImageUpload, screenImageUpload, itemHash)
            })
            .doOnError {
                // doOnError resets the item's ids to 0 so the next save uploads the pair again.
                onUploadFailed(itemHash)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(createUploadObserver())
    }

    private fun onUploadFailed(itemHash: Int) {
        applyUploadResult(0, 0, itemHash)
    }

    private fun combineUploadResults(
        stepImageUpload: StepImageUploadData,
        screenImageUpload: StepImageUploadData,
        itemHash: Int
    ): ImageResultData {
        val imageResultData = ImageResultData()
        // The hash code travels with the result so onNext can find the item again.
        imageResultData.setItemHashCode(itemHash)
        imageResultData.stepImageData.add(stepImageUpload)
        imageResultData.stepImageData.add(screenImageUpload)
        return imageResultData
    }

    /**
     * Creates an observable that uploads the original screen image to the server.
     * The subscriber callbacks receive the upload response or error.
     *
     * @param imageScreenRequestBody multipart body of the original image.
     * @return [Observable] that emits [StepImageUploadData] on success.
     */
    private fun uploadScreenImage(imageScreenRequestBody: RequestBody): Observable<StepImageUploadData> {
        return Observable.create<StepImageUploadData> { subscriber ->
            val callback = ScreenUploadCallback(subscriber)
            val uploadImageRepository = UploadImageRepository(context)
            uploadImageRepository.setUploadImageResponseInterface(callback)
            uploadImageRepository.uploadImage(imageScreenRequestBody, Constants.screenImage)
        }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Creates an observable that uploads the step image to the server.
     * The subscriber callbacks receive the upload response or error.
     *
     * @param imageStepRequestBody multipart body of the step image.
     * @return [Observable] that emits [StepImageUploadData] on success.
     */
    private fun uploadStepImage(imageStepRequestBody: RequestBody): Observable<StepImageUploadData> {
        return Observable.create<StepImageUploadData> { subscriber ->
            val callback = StepImageUploadCallback(subscriber)
            val uploadImageRepository = UploadImageRepository(context)
            uploadImageRepository.setUploadImageResponseInterface(callback)
            uploadImageRepository.uploadImage(imageStepRequestBody, Constants.STEP_IMAGE)
        }
            .subscribeOn(Schedulers.io())
    }

    /**
     * RxJava observer for the combined upload results.
     * Extracts the ids of both uploaded images from the response,
     * then writes them back to the matching list item.
     */
    private fun createUploadObserver(): Observer<ImageResultData> {
        return object : Observer<ImageResultData> {
            /**
             * Failures are already handled in doOnError, so onError here only logs.
             */
            override fun onCompleted() {}
            override fun onError(e: Throwable) {
                if (CommonUtil.debugLogging) Timber.d("onError : " + e.message)
            }

            override fun onNext(data: ImageResultData) {
                var imageId = 0
                var screenId = 0
                // The two results are told apart by image type, not by their order in the list.
                for (stepImageData in data.getStepImageData()) {
                    val imageType = stepImageData.getImageType()
                    if (imageType == Constants.STEP_IMAGE) {
                        imageId = stepImageData.image_id
                    } else if (imageType == Constants.screenImage){
                        screenId = stepImageData.image_id
                    }
                }
                applyUploadResult(imageId, screenId, data.getItemHashCode())
            }
        }
    }

    /**
     * Finds the list item whose [hashCode] matches [itemHash] and stores the uploaded ids on it,
     * clearing its uploading flag: the step image id takes [screenId] and the step screen id takes [imageId].
     *
     * @param imageId  id returned for the image uploaded as step image type.
     * @param screenId id returned for the image uploaded as screen image type.
     * @param itemHash hash code of the image item passed through the upload pipeline.
     */
    private fun applyUploadResult(imageId: Int, screenId: Int, itemHash: Int) {
        for ((i, item) in imageItemList.withIndex()) {
            // No item matches if it was removed while uploading. The result is then dropped.
            if (item.hashCode() == itemHash) {
                val imageItemData = imageItemList[i]
                imageItemData.setStepImageId(screenId)
                imageItemData.setStepScreenId(imageId)
                imageItemData.setImageUploading(false)
                imageItemList[i] = imageItemData
                // notify adapter itemchange for change the upload image progressbar hidden
                horizontalImageAdapter.notifyItemChanged(i)
            }
        }
    }

    /**
     * Marks an image as currently uploading and refreshes the horizontal list item
     * so the progress spinner becomes visible.
     *
     * @param position index of the image in [imageItemList].
     */
    private fun markImageUploading(position: Int) {
        val item = imageItemList[position]
        item.setImageUploading(true)
        imageItemList[position] = item
        horizontalImageAdapter.notifyItemChanged(position)
    }

    // =========================================================================
    //  Touch helper callbacks (image reorder via drag)
    // =========================================================================

    /**
     * Moves an image from [from] to [to] in [imageItemList], then syncs the pager adapter.
     * Uses [Collections.swap] iteratively to handle both forward and backward moves.
     */
    override fun moveImage(from: Int, to: Int) {
        if (from < to) {
            // Moving 1 to 4 swaps (1,2), (2,3) and (3,4). The item ends at 4 and the ones in
            // between shift back by one.
            for (i in from until to) {
                Collections.swap(imageItemList, i, i + 1)
            }
        } else {
            for (i in from downTo to + 1) {
                Collections.swap(imageItemList, i, i - 1)
            }
        }
        // Only the pager is rebuilt here. The horizontal list already shows the new order after
        // the drag.
        imagePagerAdapter.setImages(imageItemList)
    }

    /**
     * Navigates the viewpager to [currentPosition] when the user taps a thumbnail
     * in the horizontal list.
     */
    override fun setCurrentPage(currentPosition: Int) {
        viewPager!!.currentItem = currentPosition
    }

    /**
     * Receives a [HorizontalImageAdapter.ImageViewHolder] from the drag callback
     * and starts a [ItemTouchHelper] drag on it to reorder the list.
     */
    override fun startDragHolder(viewHolder: HorizontalImageAdapter.ImageViewHolder?) {
        // A drag starts only for a non-null holder.
        if (viewHolder != null) touchHelper!!.startDrag(viewHolder)
    }

    // =========================================================================
    //  Fragment lifecycle
    // =========================================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The activity is kept as the context for dialogs, toasts and repositories for the rest of
        // this fragment's life.
        context = requireActivity()
        uploadImageRepository = UploadImageRepository(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated view is reused, so arguments are read and views bound only once. The list
        // and adapters keep their state when the view is requested again.
        if (rootView == null) {
            readArguments()
            rootView = inflater.inflate(R.layout.ipsdk_fragment_image_step_gellary, container, false)
            bindViews(rootView!!)
        }
        return rootView
    }

    /**
     * Handles clicks on bottom action icons and the toolbar save menu item.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_delete -> {
                // Delete, edit and copy all refuse to act on an image whose upload is still
                // running.
                if (!warnIfImageUploading(getCurrentPosition())) {
                    showDeleteDialog()
                }

            }
            R.id.iv_edit -> {
                if (!warnIfImageUploading(getCurrentPosition())) {
                    openImageEditor()
                }
            }
            R.id.iv_copy ->{
                if (!warnIfImageUploading(getCurrentPosition())) {
                    duplicateCurrentImage()
                }
            }
            R.id.iv_add_images -> onAddImagesClicked()
            R.id.tv_toolbar_save -> onSaveClicked()
        }
    }

    /**
     * Shows a confirmation dialog before deleting the current image.
     */
    private fun showDeleteDialog() {
        CommonUtil.showConfirmDialog(
            context,
            getString(R.string.delete_step_message),
            getString(R.string.ipsdk_ok),
            getString(R.string.ipsdk_cancel)
        ) { _: DialogInterface?, which: Int ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                deleteCurrentImage()
            }
        }
    }

    /**
     * Handles the storage permission result requested by [hasStoragePermission]: launches the
     * picker when granted, otherwise explains why it is needed or points the user to the settings.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CODE_APP_PERMISSION) {
            val permissionResults: MutableMap<String, Int> = HashMap()
            // The map starts with storage marked as granted, and the real results then overwrite
            // it. If storage is missing from a non-empty result, it therefore counts as granted.
            permissionResults[Manifest.permission.READ_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
            // An empty result, as when the request is cancelled, does nothing.
            if (grantResults.isNotEmpty()) {
                for (i in permissions.indices) permissionResults[permissions[i]] = grantResults[i]
                if (permissionResults[Manifest.permission.READ_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED) {
                    launchImagePicker()
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            requireActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                    ) {
                        CommonUtil.showConfirmDialog(
                            context,
                            getString(R.string.camera_strorage_permission_required),
                            getString(R.string.ipsdk_ok),
                            getString(R.string.ipsdk_cancel)
                        ) { _: DialogInterface?, which: Int ->
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Asks for the permission again after the user has read the
                                // rationale.
                                hasStoragePermission()
                            }
                        }
                    } else {
                        // A false rationale after a denial is taken to mean the user must enable
                        // the permission in settings.
                        Toast.makeText(
                            activity,
                            getString(R.string.pemission_settings),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }



    // =========================================================================
    //  Touch drag for toolbox (image options bar)
    // =========================================================================

    /**
     * Makes the image-options bar draggable within its parent container.
     * Stores touch offset on ACTION_DOWN, then calculates new position
     * on ACTION_MOVE, keeping the view inside the container bounds.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        val X = motionEvent.rawX.toInt()
        val Y = motionEvent.rawY.toInt()
        when (motionEvent.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // The offset between the view's position and the finger is kept so the bar does
                // not jump under the finger. With view.x 100 and rawX 150, offsetX is -50. A move
                // to rawX 300 places it at 250.
                dragOffsetX = (view.x - motionEvent.rawX).toInt()
                dragOffsetY = (view.y - motionEvent.rawY).toInt()
            }

            MotionEvent.ACTION_MOVE -> {
                // A move that would push the bar past any container edge is ignored, and the bar
                // stays where it was.
                if (X + dragOffsetX + view.width <= containerLayout.width && Y + dragOffsetY + view.height <= containerLayout.height && X + dragOffsetX >= 0 && Y + dragOffsetY >= 0) {
                    view.animate()
                        .x(motionEvent.rawX + dragOffsetX)
                        .y(motionEvent.rawY + dragOffsetY)
                        .setDuration(0)
                        .start()
                }
            }

            else -> {}
        }
        containerLayout!!.invalidate()
        // The event is always consumed. Without the DOWN event, no MOVE events would reach this
        // listener.
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object factory {

        private const val ARG_IMAGE_STEP_DATA = "image_step_data"
        private const val ARG_TOUR_TITLE = "tour_title"
        private const val REQUEST_CODE_APP_PERMISSION = 4001

        /**
         * Creates an instance for the given image step data and guide title.
         */
        fun newInstance(imageStepInfo: ImageStepInfo, guideTitle:String?): ImageStepGalleryFragment {
            val fragment = ImageStepGalleryFragment()
            val args = Bundle()
            args.putSerializable(ARG_IMAGE_STEP_DATA, imageStepInfo)
            // The title is stored as a Serializable. readArguments reads it back with getString.
            args.putSerializable(ARG_TOUR_TITLE, guideTitle)
            fragment.arguments = args
            return fragment
        }
    }
}
