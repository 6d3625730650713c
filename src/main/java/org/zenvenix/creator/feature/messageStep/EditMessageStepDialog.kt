/*
 * A dialog fragment for editing a message step: it collects a title, description, top or bottom
 * position, an optional delay in seconds and an optional image, then hands them to an
 * OnMessageSetListener. The caller must call setMessageStepData before the view is created,
 * because bindViews reads those fields to fill the form. An image goes from a gallery pick or a
 * captured file through a size check and a crop screen, then waits in croppedImageUri. On save, a
 * changed image is uploaded first, and the save finishes only in onImageUploaded. Every other
 * save, and the delete button, skip the upload.
 */
package org.zenvenix.creator.feature.messageStep

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody

import org.zenvenix.creator.R
import org.zenvenix.creator.feature.uploadImage.UploadImageRepository
import org.zenvenix.creator.restapi.model.StepImageUploadData
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil
import org.zenvenix.creator.util.ProgressDialogUtil

import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.ImageLoader
import GarroNia.OPEN_BRACE.ImagePickerHelper
import GarroNia.OPEN_BRACE.NetworkChecker
import GarroNia.OPEN_BRACE.StepImageUploadCallback

/**
 * Listens for its own OK and cancel clicks and receives upload results, so one instance holds the
 * whole edit session's state.
 */
class EditMessageStepDialog : DialogFragment(), View.OnClickListener,
    StepImageUploadCallback {

    /**
     * Lateinit and set only by setMessageStepData; saving or cancelling before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onMessageSetListener: OnMessageSetListener
    private var context: Context? = null
    private var title = ""
    private var description = ""
    private var position = "top"
    /**
     * A value of -1 means the step shows on next rather than after a delay; saveMessageStep writes
     * -1 back when the on-next radio is checked.
     */
    private var delay = -1
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    val permissionRequestCode = 4001
    private var galleryLauncher: ActivityResultLauncher<Intent>? = null
    private lateinit var imageUploadRepository: UploadImageRepository
    /**
     * True only after a crop succeeds and false again after delete, so it alone decides whether
     * saving uploads croppedImageUri.
     */
    private var imageChanged = false
    /**
     * Server-side path of the step image; it is replaced from the upload response and is null once
     * the user deletes the image.
     */
    private var imagePath: String? = null
    lateinit var progressDialog: Dialog
    private var croppedImageUri: Uri? = null
    private lateinit var sessionManager: AppSessionManager
    /**
     * Supplied by the caller and used only by the first image-source option; when it is null that
     * option does nothing.
     */
    private var capturedImagePath: String? = null

    private lateinit var messageStepImage: AppCompatImageView
    private lateinit var uploadImageLayout: LinearLayout
    private lateinit var deleteImageView: AppCompatImageView
    private lateinit var titleView: AppCompatTextView
    private lateinit var toolbar: Toolbar

    /**
     * Runs from onViewCreated after imageUploadRepository and sessionManager exist, since it uses
     * both.
     */
    private fun bindViews(view: View) {
        messageStepImage = view.findViewById(R.id.iv_step_image)
        deleteImageView = view.findViewById(R.id.iv_createMessageStep_delete)
        uploadImageLayout = view.findViewById(R.id.bt_createMessageStep_uploadButton)
        titleView = view.findViewById(R.id.tv_toolbar_title)
        toolbar = view.findViewById(R.id.toolbar)
        // Upload results come back through onImageUploaded and onImageUploadError.
        imageUploadRepository.setUploadImageResponseInterface(this)
        view.findViewById<AppCompatButton>(R.id.btOk).setOnClickListener(this)
        view.findViewById<AppCompatTextView>(R.id.btCancel).setOnClickListener(this)
        // Created here, so hideProgress and showProgress check isInitialized before touching it.
        progressDialog = ProgressDialogUtil.createProgressDialog(requireActivity())
        setupDelaySpinner()
        view.findViewById<AppCompatEditText>(R.id.etMessageTitle).setText(title)
        view.findViewById<AppCompatEditText>(R.id.etMessageDescription).setText(description)
        updateTitleCount(title)
        updateDescriptionCount(description)
        restorePositionRadio()
        // Runs after the radio listeners? No: before them, so the checks it sets up here fire no
        // listener; it calls enableDelayOption or disableDelayOption itself.
        restoreDelayState()
        // The launcher must exist before launchGallery runs; launchGallery uses a safe call, so a
        // missing launcher silently does nothing.
        registerImagePicker()
        val cdnSignature = sessionManager.sessionData.cdnSignature
        // The session's cdnSignature is appended only for the preview URL; imagePath itself stays
        // unsigned and is what gets saved.
        imagePath?.let { path ->
            showImagePreview(path + cdnSignature)
        }

        view.findViewById<AppCompatEditText>(R.id.etMessageTitle)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    updateTitleCount(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {}
            })

        view.findViewById<AppCompatEditText>(R.id.etMessageDescription)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    updateDescriptionCount(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {}
            })

        // The two delay radios are kept exclusive by these listeners: checking one unchecks the
        // other through disableDelayOption or enableDelayOption.
        view.findViewById<RadioButton>(R.id.rb_on_next).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                disableDelayOption()
            }
        }
        view.findViewById<RadioButton>(R.id.rb_onDelay).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                enableDelayOption()
            }
        }

        uploadImageLayout.setOnClickListener {
            showImageSourceDialog()
        }

        // Clearing imagePath and dropping any new crop means the save reports a null image.
        deleteImageView.setOnClickListener {
            // croppedImageUri is left as it is, but with imageChanged false it is never uploaded.
            imagePath = null
            imageChanged = false
            deleteImageView.visibility = View.GONE
            messageStepImage.setImageDrawable(null)
        }
    }

    private fun setupDelaySpinner() {
        val delayOptions = resources.getStringArray(R.array.array_delay)
        val adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, delayOptions)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item)
        // view is already set during onViewCreated, so these safe calls reach the spinner.
        view?.findViewById<AppCompatSpinner>(R.id.spDelay)?.adapter = adapter
        view?.findViewById<AppCompatSpinner>(R.id.spDelay)?.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            // Rewrites the shown item to the chosen number followed by the seconds label, so the
            // collapsed spinner reads like "30" plus that label while the dropdown lists bare
            // numbers.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                (view as TextView).text = "${requireView().findViewById<AppCompatSpinner>(R.id.spDelay).selectedItem.toString()} ${getString(R.string.ipsdk_in_sec)}"
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupToolbar() {
        toolbar.navigationIcon = resources.getDrawable(R.drawable.ipsdk_ic_back_arrow)
        // Calls dismiss directly rather than closeDialog, so leaving through the toolbar does not
        // call onDismissed.
        toolbar.setNavigationOnClickListener { dismiss() }
        titleView.text = getString(R.string.create_message_step)
    }

    private fun pickImage() {
        // Only above Lollipop is the read permission checked; if it is missing, the gallery opens
        // from onRequestPermissionsResult once the permission is granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (checkStoragePermission()) launchGallery()
        } else launchGallery()
    }

    private fun handleCapturedImage() {
        capturedImagePath?.let {
            // The captured file goes through the same size check and crop as a gallery pick.
            val uri = Uri.fromFile(File(it))
            handlePickedUri(uri)
        }
    }

    private fun showImagePreview(imagePath: String) {
        deleteImageView.visibility = View.VISIBLE
        context?.let { ctx ->
            val imageView = requireView().findViewById<AppCompatImageView>(R.id.iv_step_image)
            ImageLoader.loadImage(
                ctx,
                imagePath,
                imageView,
                R.drawable.ipsdk_broken_video_image_default
            )
        }
    }

    private fun restoreDelayState() {
        val spinner = requireView().findViewById<AppCompatSpinner>(R.id.spDelay)
        // Disabled first so the spinner stays inactive unless the delay branch below enables it.
        spinner.isEnabled = false
        val delayOptions = resources.getStringArray(R.array.array_delay)
        // A delay of 0 or less restores the on-next mode. For delay 10 the spinner selects the
        // entry whose text is "10". If no entry matches, the delay radio is still checked and the
        // spinner keeps its default selection.
        if (delay > 0) {
            val index = delayOptions.indexOf(delay.toString())
            if (index != -1) {
                requireView().findViewById<AppCompatSpinner>(R.id.spDelay).setSelection(index)
            }
            requireView().findViewById<RadioButton>(R.id.rb_onDelay).isChecked = true
            enableDelayOption()
        } else {
            requireView().findViewById<RadioButton>(R.id.rb_on_next).isChecked = true
            disableDelayOption()
        }
    }

    private fun disableDelayOption() {
        requireView().findViewById<RadioButton>(R.id.rb_onDelay).isChecked = false
        requireView().findViewById<AppCompatSpinner>(R.id.spDelay).isEnabled = false
        requireView().findViewById<AppCompatSpinner>(R.id.spDelay).visibility = View.GONE
    }

    private fun enableDelayOption() {
        requireView().findViewById<RadioButton>(R.id.rb_on_next).isChecked = false
        requireView().findViewById<AppCompatSpinner>(R.id.spDelay).isEnabled = true
        requireView().findViewById<AppCompatSpinner>(R.id.spDelay).visibility = View.VISIBLE
    }

    private fun updateTitleCount(title: String) {
        // For a five-letter title this shows "5/" followed by Constants.maxTitleLength; CommonUtil
        // then colours the counter against the same limit.
        requireView().findViewById<AppCompatTextView>(R.id.tvMessageTitleCount).text = "${title.length}/${Constants.maxTitleLength}"
        CommonUtil.updateCounterColor(
            context,
            title,
            requireView().findViewById(R.id.tvMessageTitleCount),
            Constants.maxTitleLength
        )

    }

    private fun updateDescriptionCount(description: String) {
        CommonUtil.updateCounterColor(
            context,
            description,
            requireView().findViewById(R.id.tvMessageDescriptionCount),
            Constants.maxDescriptionLength
        )
        requireView().findViewById<AppCompatTextView>(R.id.tvMessageDescriptionCount).text =
            "${description.length}/${Constants.maxDescriptionLength}"
    }

    private fun closeDialog() {
        // The listener is told before the window closes; after a successful save it gets
        // onMessageSet first and then this onDismissed.
        onMessageSetListener.onDismissed()
        dialog?.dismiss()
    }

    private fun hideProgress() {
        if (this::progressDialog.isInitialized) {
            if (progressDialog.isShowing) progressDialog.dismiss()
        }
    }

    private fun showProgress() {
        if (this::progressDialog.isInitialized) progressDialog.show()
    }

    private fun onSaveClicked() {
        // A changed image is uploaded first, and saving then continues asynchronously from
        // onImageUploaded. If croppedImageUri is null, nothing is uploaded and nothing is saved.
        if (imageChanged) uploadImage(croppedImageUri)
        else saveMessageStep()
    }

    private fun saveMessageStep() {
        // Both texts are trimmed, so a title of only spaces becomes empty and fails validateTitle.
        title = requireView().findViewById<AppCompatEditText>(R.id.etMessageTitle).text?.trim()
            .toString()
        description =
            requireView().findViewById<AppCompatEditText>(R.id.etMessageDescription).text?.trim()
                .toString()
        position = getPosition()
        // If neither delay radio is checked, delay keeps its previous value.
        when {
            requireView().findViewById<RadioButton>(R.id.rb_on_next).isChecked -> {
                delay = -1
            }

            requireView().findViewById<RadioButton>(R.id.rb_onDelay).isChecked -> {
                // Spinner entries are numeric strings; selecting "30" yields a delay of 30.
                delay = (requireView().findViewById<AppCompatSpinner>(R.id.spDelay).selectedItem as String).toInt()
            }
        }
        // On failure only a toast is shown and the dialog stays open; the fields are already
        // updated in memory.
        if (validateTitle()) {
            onMessageSetListener.onMessageSet(title, description, position, delay, imagePath)
            closeDialog()
        }
    }

    private fun showImageSourceDialog() {
        val options = arrayOf(getString(R.string.capture_screenshot), getString(R.string.upload_from_device))
        val builder = AlertDialog.Builder(getContext(), R.style.IPSDKAlertDialogTheme)
        builder.setTitle(getString(R.string.select_image_source))
        builder.setItems(options) { dialog, which ->
            when (which) {
                // Index 0 is the first array entry (capture) and 1 is the upload option, matching
                // the order of options.
                0 -> handleCapturedImage()
                1 -> pickImage()
            }
        }
        builder.create().show()
    }

    private fun restorePositionRadio() {
        // Any other value leaves both position radios as the layout sets them; getPosition then
        // falls back to "top" if neither is checked.
        when (position) {
            "top" -> requireView().findViewById<RadioButton>(R.id.position_top).isChecked = true
            "bottom" -> requireView().findViewById<RadioButton>(R.id.position_bottom).isChecked =
                true
        }
    }

    private fun launchGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        galleryLauncher?.launch(intent)
    }

    private fun registerImagePicker() {
        // The result of the picker intent arrives here; cancelled picks or results without a URI
        // are ignored.
        galleryLauncher =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result: ActivityResult ->
                if (result.resultCode == Activity.RESULT_OK) {
                    result.data?.data?.let { uri ->
                        handlePickedUri(uri)
                    }
                }
            }
    }

    private fun handlePickedUri(uri: Uri?) {
        if (uri != null) {
            // The URI is resolved to a file path only to measure its size; the crop screen gets
            // the original URI.
            val path = ImagePickerHelper.getFilePath(requireContext(), uri)

            val fileSizeMb = NetworkChecker.getFileSizeMb(path)
            // Bounds are strict: 4.9 MB passes, while 5.0 MB or a size of 0 or less goes to the
            // error dialog.
            if (fileSizeMb > 0 && fileSizeMb < 5) {
                // Started with this fragment, so the crop result comes back through
                // onActivityResult here.
                CropImage.activity(uri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(context!!, this)
            } else {
                showImageSizeError(fileSizeMb)
            }
        }
    }

    private fun showImageSizeError(fileSize: Float) {
        context?.let { ctx ->
            val msg =
                if (fileSize < 1) getString(R.string.corrupt_file_validation_message)
                else getString(R.string.image_size_validation_message)

            CommonUtil.showConfirmDialog(
                ctx, msg,
                getString(R.string.ipsdk_ok), "", { _, _ -> })
        }
    }

    private fun uploadImage(imageUri: Uri?) {
        imageUri?.let { uri ->
            val file = File(uri.path)
            val requestFile = file.asRequestBody("image/png".toMediaTypeOrNull())
            // Without a network only a toast appears; no progress is shown, and the step stays
            // unsaved until OK is tapped again.
            if (NetworkChecker.isNetworkAvailable(context)) {
                showProgress()
                imageUploadRepository.uploadImage(requestFile, "")
            } else {
                Toast.makeText(
                    context,
                    getString(R.string.no_internet_message),
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        }
    }

    private fun getPosition(): String {
        return when {
            requireView().findViewById<RadioButton>(R.id.position_top).isChecked -> "top"
            requireView().findViewById<RadioButton>(R.id.position_bottom).isChecked -> "bottom"
            else -> "top"
        }
    }

    private fun validateTitle(): Boolean {
        // Checked after trimming in saveMessageStep, so whitespace-only titles are rejected too.
        if (title.isEmpty()) {
            Toast.makeText(
                context,
                getString(R.string.enter_valid_step_title),
                Toast.LENGTH_LONG
            )
                .show()
            return false
        }
        return true
    }

    private fun checkStoragePermission(): Boolean {
        val readPermission = ContextCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val listPermissionsNeeded: MutableList<String> = ArrayList()

        // Only the read permission is requested. A false return stops pickImage, and the gallery
        // opens later from onRequestPermissionsResult.
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        return if (listPermissionsNeeded.isNotEmpty()) {
            requestPermissions(
                listPermissionsNeeded.toTypedArray(),
                permissionRequestCode
            )
            false
        } else true
    }

    /**
     * Must run before the view is created: bindViews fills the form from these values, and
     * closeDialog needs the listener.
     */
    fun setMessageStepData (
        onMessageSetListener: OnMessageSetListener,
        title: String,
        description: String,
        position: String,
        delay: Int,
        imagePath: String?,
        capturedImagePath: String?
    ) {
        this.title = title
        this.description = description
        this.position = position
        this.delay = delay
        this.imagePath = imagePath
        this.capturedImagePath = capturedImagePath
        this.onMessageSetListener = onMessageSetListener
    }
    /**
     * Called when the image is uploaded.
     */
    override fun onImageUploaded(imageResponseData: StepImageUploadData) {
        // Replaces the stored path with the server's path before saving, so onMessageSet receives
        // the new image.
        imagePath = imageResponseData.image_path
        hideProgress()
        // Re-reads the form at this point, so edits made during the upload are included.
        saveMessageStep()
    }

    /**
     * Called when an error occurs.
     */
    override fun onImageUploadError(message: String?) {
        hideProgress()
        // Network state is checked again to choose between the generic offline message and the
        // server's message.
        if (!NetworkChecker.isNetworkAvailable(context)) {
            Toast.makeText(
                context,
                getString(R.string.no_internet_message),
                Toast.LENGTH_LONG
            )
                .show()
        } else Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.ipsdk_fd_message_step, container, false)
        // The hosting activity is kept as the context used by toasts, image loading and dialogs in
        // the other methods.
        context = activity
        sessionManager = AppSessionManager(context)
        // Requesting the window feature here, before the dialog content is set, removes the
        // default title bar; the transparent background lets the layout's own shape show.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come before bindViews, which registers this fragment as the repository's callback.
        imageUploadRepository = UploadImageRepository(requireContext())
        bindViews(view)
        setupToolbar()
        NetworkChecker.attachTo(view, requireActivity())
    }

    override fun onStart() {
        super.onStart()
        // With cancel disabled, back presses and outside taps do not close the dialog; only the
        // toolbar, cancel or a successful save do.
        dialog?.setCancelable(false)
    }

    override fun onClick(view: View) {
        when {
            // Compared by identity against freshly looked-up views, because one listener serves
            // both buttons.
            view === requireView().findViewById<AppCompatButton>(R.id.btOk) -> onSaveClicked()
            view === requireView().findViewById<AppCompatTextView>(R.id.btCancel) -> closeDialog()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only crop results are handled; gallery results come through galleryLauncher instead.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                requireView().findViewById<AppCompatImageView>(R.id.iv_step_image).setImageURI(resultUri)
                deleteImageView.visibility = View.VISIBLE
                croppedImageUri = resultUri
                // Setting this means the next save uploads the crop before saving.
                imageChanged = true
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error only shows a toast; any earlier image and imageChanged state stay
                // as they were.
                val error = result.error
                Toast.makeText(
                    context,
                    error.message,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        dialog?.window?.attributes?.let {
            // Sizes are recomputed each resume; a 1080 by 2340 screen gives a 980 by 2140 window.
            it.width = CommonUtil.getScreenWidth(requireActivity()) - 100
            it.height = CommonUtil.getScreenHeight(requireActivity()) - 200

            dialog?.window?.attributes = it
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            permissionRequestCode -> {
                // Pre-filled as granted so that a missing entry does not deny it. An empty
                // grantResults, which comes from an interrupted request, skips all handling.
                val perms: MutableMap<String, Int> = HashMap()
                perms[Manifest.permission.READ_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
                // Fill with results
                if (grantResults.isNotEmpty()) {
                    for (i in permissions.indices) perms[permissions[i]] = grantResults[i]
                    if (perms[Manifest.permission.READ_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED)  launchGallery()
                        else {
                        // When a rationale may still be shown, the confirm button asks again
                        // through checkStoragePermission. Otherwise the permission is treated as
                        // blocked and a toast with the pemission_settings message is shown.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                requireActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            )
                        ) {

                            context?.let {
                                CommonUtil.showConfirmDialog(
                                    it,
                                    getString(R.string.camera_strorage_permission_required),
                                    getString(R.string.ipsdk_ok),
                                    getString(R.string.ipsdk_cancel)
                                ) { _: DialogInterface?, i: Int ->
                                    when (i) {
                                        DialogInterface.BUTTON_POSITIVE -> checkStoragePermission()
                                    }
                                }
                            }
                        } else {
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
    }

    /**
     * onMessageSet receives trimmed texts, "top" or "bottom", a delay of -1 for on-next, and a
     * null imagePath when there is no image.
     */
    interface OnMessageSetListener {
        fun onMessageSet(
            title: String,
            description: String,
            position: String,
            delay: Int,
            imagePath: String?
        )
        fun onDismissed()
    }
}
