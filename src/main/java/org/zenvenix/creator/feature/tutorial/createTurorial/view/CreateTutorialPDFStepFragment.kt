/*
 * Lets the user pick a PDF, previews it and uploads it as a tutorial step, either creating a new
 * step or updating the step passed in with setTourStep. A picked document is copied into the
 * cache, checked for size and shown as a first-page bitmap, while an existing step's remote PDF is
 * shown in a web view. On save, upload info is fetched. The file is then split into blocks of up
 * to 512 KB, which are uploaded together and committed as a block list, and only then is the step
 * created or updated with settings naming the PDF URL. The stateSaved and uploadCompleted flags
 * hold back navigation when a step call finishes while the fragment's state is saved, leaving it
 * to onResume.
 */
package org.zenvenix.creator.feature.tutorial.createTurorial.view

import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.NetworkChecker
import GarroNia.OPEN_BRACE.StepPostCallback
import GarroNia.OPEN_BRACE.UploadInfoCallback
import GarroNia.OPEN_BRACE.VideoUploadCallback
import GarroNia.OPEN_BRACE.ImagePickerHelper

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import java.nio.charset.Charset

import kotlin.math.min

import kotlinx.android.synthetic.main.ipcdk_layout_upload_pdf_tutorial.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.zenvenix.creator.R
import org.zenvenix.creator.feature.ftpFileUpload.UploadFileUtils
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.postStep.StepDataRepository
import org.zenvenix.creator.feature.videoStep.fragment.repository.VideoStepRepository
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
import rx.Observer
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

/**
 * Callers must set the tour with setTourPost, and the step with setTourStep when editing, before
 * the view is created. bindViews and setupToolbar read tourStep, and buildNewStepBody reads
 * tourPost.
 */
class CreateTutorialPDFStepFragment : BaseFragment() {
    /**
     * Assigned the host activity in onCreateView. Every dialog, repository and file helper here
     * uses it, so none of them may run before that.
     */
    private lateinit var context: Context


    private lateinit var toolbar: Toolbar
    private lateinit var deleteIcon: AppCompatImageView

    private lateinit var saveButton: AppCompatButton

    private lateinit var progressBar: ProgressBar
    private lateinit var rootView: View
    /**
     * Local path of the picked copy. Null means there is nothing to save, and the Save button then
     * shows an error instead of uploading. Delete and a failed validation both clear it.
     */
    private var pdfPath: String? = null
    /**
     * Sent as both the step title and the audio text. Nothing shown here changes it from a single
     * space.
     */
    private var stepTitle: String = " "
    private lateinit var user: User
    private lateinit var sessionManager: AppSessionManager
    private lateinit var videoStepRepository: VideoStepRepository

    //variables for video upload
    private lateinit var progressDialog: Dialog
    /**
     * Size of the whole file and the running total of acknowledged block bytes, used for the
     * upload percentage. Both are reset at the start of each chunked upload.
     */
    private var totalBytes = 0
    private var uploadedBytes = 0
    private var blockCount = 0
    private var sourceStream: BufferedInputStream? = null
    private lateinit var fileStream: InputStream
    /**
     * Base64 block IDs in file order. The zip hands this list, not the responses, to
     * commitBlockList, so the committed order matches the order in which blocks were read.
     */
    private var blockIds = ArrayList<String>()
    private var blockIndex = 0
    /**
     * One lazy upload per block. Nothing is sent until waitForBlockUploads subscribes to them.
     */
    private var blockUploads = ArrayList<Observable<VideoUploadResponse>>()


    private lateinit var tourPost: TourPostTour
    /**
     * Non-null means edit mode: the title says update, the stored PDF is previewed, and success
     * calls updateStep rather than submitNewStep.
     */
    private var tourStep: TourSteps? = null

    /**
     * Zero until upload info arrives. buildStepSettingsJson writes the PDF fields only when this
     * is non-zero.
     */
    private var pdfFileId: Int = 0
    /**
     * Set in onSaveInstanceState and cleared on resume or when Save is pressed. While it is true,
     * a successful step call does not navigate back itself.
     */
    private var stateSaved = false
    /**
     * Lets onResume know that a step call succeeded while state was saved, so the deferred
     * navigation can run.
     */
    private var uploadCompleted = false

    //local copy of the picked PDF
    private val pdfFileName = "tutorial.pdf"
    private val cacheDirName = "MyGuideFiles"

    /**
     * URL stored in the step settings. In edit mode it comes from the existing settings, and
     * fileUrl from upload info replaces it.
     */
    private var pdfUrl: String? = ""

    //set by default 100 dimension
    private val stepDimension = "100"

    /**
     * Turns on at the first validation, whether it passes or not. From then on, back press asks
     * before discarding instead of leaving at once.
     */
    private var validationDone = false


    /**
     * Registered as a property initializer because result launchers must be registered before the
     * fragment is created.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                ImagePickerHelper.launchPdfPicker(context, pickerLauncher)
            } else {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.pemission_settings),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    private var pickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            val uri = data?.data

            // A cancelled picker or a result without a URI is ignored, leaving any earlier pick in
            // place.
            if (result.resultCode == Activity.RESULT_OK && uri != null) {
                copyPdfFromUri(uri)
            }
        }


    private fun initProgressDialog() {
        // Not cancelable, so back press cannot close the dialog during an upload or a step call.
        progressDialog = ProgressDialogUtil.createProgressDialog(context)
        progressDialog.setCancelable(false)
    }

    /**
     * This pair and the loading pair below drive the same dialog. The isShowing checks make a
     * second show, or a hide when nothing is shown, do nothing, since several callbacks hide it.
     */
    private fun showProgress() {

        if (!progressDialog.isShowing)
            progressDialog.show()
    }

    private fun hideProgress() {

        if (progressDialog.isShowing)
            progressDialog.dismiss()

    }

    //region for api progress
    private fun showLoadingDialog() {

        if (!progressDialog.isShowing)
            progressDialog.show()


    }

    private fun hideLoadingDialog() {

        if (progressDialog.isShowing)
            progressDialog.dismiss()

    }

    private fun setUploadMessage(message: String) {
        // Upload progress text is not shown.
    }

    private fun setDialogMessage(message: String) {

        // The lookup may return null if the dialog layout lacks the view, so every use is
        // null-safe. An empty message hides the view instead of leaving a blank line.
        val tvMessage = progressDialog.findViewById<AppCompatTextView?>(R.id.tv_dialog_message)
        if (message.isEmpty()) tvMessage?.visibility = View.GONE else tvMessage?.visibility =
            View.VISIBLE
        tvMessage?.text = message
    }

    //endregion

    private fun bindViews(view: View) {

        toolbar = view.findViewById(R.id.tb_upload_pdf)
        deleteIcon = view.findViewById(R.id.iv_pdfStep_delete)

        // In edit mode the stored settings JSON is parsed, and its PDF URL with the user's CDN
        // signature appended is previewed. A remote URL takes the web view branch in
        // showPdfInWebView.
        if (tourStep != null) {

            val tourStepSettings = parseStepSettings()

            pdfUrl = tourStepSettings.pdfUrl
            showPdfInWebView(tourStepSettings.pdfUrl + sessionManager.user.cdnSignature)
        }

        bt_createPDF_uploadButton?.setOnClickListener {
            openPdfPicker()
        }

        bt_pdfStep_save?.setOnClickListener {
            // Save validates the local copy again even though it passed on pick. stateSaved is
            // cleared right after the upload is started, so a later success navigates back itself
            // unless state is saved again meanwhile.
            if (pdfPath != null) {

                if (validatePdfFile(pdfPath!!)) {
                    uploadPdfToServer()
                    stateSaved = false
                }

            } else {
                showErrorMessage("Please select a valid PDF File.")
            }
        }

        iv_pdfStep_delete?.setOnClickListener {
            resetPdfView()
        }
    }

    private fun resetPdfView() {
        // With pdfPath null, Save shows the select-a-PDF error. pdfUrl and pdfFileId keep their
        // values.
        pdfPath = null

        iv_uploadPDFView.visibility = View.VISIBLE
        wv_uploadPDFView.visibility = View.GONE
        iv_pdfStep_delete.visibility = View.GONE

        iv_uploadPDFView?.setImageResource(R.drawable.icsdk_ic_pdf)
        iv_uploadPDFView?.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.ipsdk_color_transparent
            )
        )
    }

    /**
     * Reads the step's step_settings JSON into TutorialStepSettings. bindViews calls it only when
     * tourStep is set.
     */
    private fun parseStepSettings(): TutorialStepSettings {
        val gson = Gson()
        return gson.fromJson(
            tourStep?.step_settings,
            TutorialStepSettings::class.java
        )
    }

    private fun openPdfPicker() {
        // Devices above API 21 go through the runtime permission check. Older ones open the picker
        // directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            requestStoragePermission()
        } else {
            ImagePickerHelper.launchPdfPicker(context, pickerLauncher)
        }
    }

    private fun requestStoragePermission() {
        // Already granted opens the picker. If a rationale is due, the request runs only after the
        // user accepts the dialog. Otherwise the system request is launched straight away, and its
        // result arrives in permissionLauncher.
        when {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED -> {
                ImagePickerHelper.launchPdfPicker(context, pickerLauncher)
            }

            ActivityCompat.shouldShowRequestPermissionRationale(
                requireActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) -> {
                showPermissionRationale {
                    permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
            }

            else -> {
                permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
    }

    private fun showPermissionRationale(onAccept: (() -> Unit)? = null) {
        CommonUtil.showConfirmDialog(
            context, getString(R.string.camera_strorage_permission_required),
            getString(R.string.ipsdk_ok),
            getString(R.string.ipsdk_cancel),
            { dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Runs only for the positive button. Cancel leaves the permission unrequested.
                    onAccept?.invoke()
                }
            }
        )
    }

    /**
     * Copies the picked document to a fixed cache file so PdfRenderer and the upload can work on a
     * plain file path. It then records that path and previews it.
     */
    private fun copyPdfFromUri(uri: Uri) {
        val inputStream = activity?.contentResolver?.openInputStream(uri)
        val pdfDir = File(context.cacheDir, cacheDirName)

        // File.delete removes only an empty directory. FileOutputStream in copyStreamToFile
        // truncates any existing tutorial.pdf, so each pick replaces the previous copy.
        if (pdfDir.exists()) {
            pdfDir.delete()
        }
        pdfDir.mkdir()

        val outputFile = File(pdfDir, pdfFileName)
        // A null stream from the content resolver throws here.
        copyStreamToFile(inputStream!!, outputFile)

        val pdfPath: String = outputFile.path
        setPdfPath(pdfPath)

        if(CommonUtil.isDebug){
            Timber.e("pdfPath %s", outputFile.path)
        }

        showPdfInWebView(pdfPath)
    }

    private fun copyStreamToFile(inputStream: InputStream, file: File) {
            var out: OutputStream? = null
            try {
                out = FileOutputStream(file)
                val buf = ByteArray(1024)
                var len: Int
                // read returns -1 at end of stream, which ends the loop. Each pass writes only the
                // len bytes actually read into the 1024-byte buffer.
                while (inputStream.read(buf).also { len = it } > 0) {
                    out.write(buf, 0, len)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    out?.close()
                    inputStream.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
            }
    }

    private fun showCorruptPdfDialog() {
        CommonUtil.showConfirmDialog(
            context,
            getString(R.string.corrupt_file_validation_message),
            getString(R.string.ipsdk_ok),
            "", { dialog, which ->

            })
    }

    /**
     * Sizes are in MB. For example, 0.0 shows the corrupt-file dialog and 4.9 passes, while 5.0 or
     * 12.3 shows the size error; only the last two outcomes return false.
     */
    private fun validatePdfFile(pdfPath: String): Boolean {

        val pdfSizeMb =
            NetworkChecker.getFileSizeInMb(pdfPath)


        // Set before the checks, so a rejected file still makes back press ask before discarding.
        markValidated()
        return if (pdfSizeMb == 0.0f) {
            showCorruptPdfDialog()
            false
        } else if (pdfSizeMb < 5) {
            true
        } else {
            showPdfSizeError()
            false
        }
    }

    private fun markValidated() {
        validationDone = true
    }


    private fun showPdfSizeError() {
        CommonUtil.showAlertDialog(
            context,
            getString(R.string.ipsdk_video_upload_failed),
            getString(R.string.pdf_size_validation_message),
            getString(R.string.ipsdk_ok),
            "",
            { dialog, which -> }
        )
    }


    private fun showDiscardDialog() {
        CommonUtil.showConfirmDialog(
            context, getString(R.string.discard_step),
            getString(R.string.ipsdk_ok),
            getString(R.string.ipsdk_cancel),
            { dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Only OK leaves the screen. Cancel keeps the picked file and the fragment.
                    navigateBack()
                }
            }
        )
    }

    private fun setupToolbar() {
        (requireActivity() as IPSDKHomeDialogActivity).supportActionBar?.hide()
        toolbar.navigationIcon = resources.getDrawable(R.drawable.ipsdk_ic_back_arrow)
        tv_title?.setText(R.string.icsdk_create_pdf_tutorial)

        // The create title is set first and overwritten in edit mode.
        if (tourStep != null) {
            tv_title?.setText(R.string.icsdk_update_pdf_tutorial)
        }

        toolbar.navigationIcon?.setTint(resources.getColor(R.color.black))

        toolbar.setNavigationOnClickListener {
            // Routed through onBackPressed so the toolbar arrow gets the same discard check as the
            // system back button.
            onBackPressed()
        }

    }

    /**
     * Despite the name, local files never reach the web view. A local path is validated and drawn
     * as a bitmap, and if it fails validation pdfPath is cleared so it cannot be saved.
     */
    private fun showPdfInWebView(url: String) {

        if (isLocalUrl(url)) {
            if (validatePdfFile(url)) {
                renderFirstPage(url)
            } else {
                pdfPath = null
            }
        } else {
            displayPdf(url)
        }

    }

    private fun displayPdf(url: String) {
        iv_uploadPDFView?.visibility = View.GONE
        wv_uploadPDFView?.visibility = View.VISIBLE
        iv_pdfStep_delete?.visibility = View.VISIBLE
        // The remote URL is percent-encoded so that its own query survives inside the viewer's url
        // parameter. For example, ?a=1&b=2 becomes %3Fa%3D1%26b%3D2.
        val finalUrl = "https://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(
            url,
            "UTF-8"
        )
        wv_uploadPDFView?.loadUrl(finalUrl)
    }

    /**
     * Only page 0 is drawn. The bitmap has the page's own width and height, and render mode 1 is
     * PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY.
     */
    private fun renderFirstPage(url: String) {

        val openAttachment =
            ParcelFileDescriptor.open(File(url), ParcelFileDescriptor.MODE_READ_ONLY)

        if (openAttachment != null) {
            val pdfRenderer = PdfRenderer(openAttachment)
            val pdfPageRender = pdfRenderer.openPage(0)

            val bitmap: Bitmap = Bitmap.createBitmap(
                pdfPageRender.width,
                pdfPageRender.height,
                Bitmap.Config.ARGB_8888
            )

            pdfPageRender.render(bitmap, null, null, 1)

            // MATRIX with no matrix set draws the bitmap unscaled from the top-left corner.
            iv_uploadPDFView?.scaleType =
                ImageView.ScaleType.MATRIX
            iv_uploadPDFView?.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.white
                )
            )
            iv_uploadPDFView?.setImageBitmap(bitmap)

            iv_pdfStep_delete?.visibility = View.VISIBLE
        }
    }

    private fun uploadPdfToServer() {

        val uploadInfoCallback = object : UploadInfoCallback {
            // A null videoData does nothing, and the progress dialog shown below stays open.
            override fun onUploadInfo(videoData: UploadInfo?) {

                if (videoData != null) {

                    // fileId must be present and numeric. Its non-zero value later makes
                    // buildStepSettingsJson include the PDF fields.
                    pdfFileId = videoData.fileId?.let { Integer.parseInt(it) }!!

                    pdfPath?.let { path: String ->
                        Timber.e("PDF path ${videoData.videoBaseUrl}")

                        // The step will store fileUrl, while the blocks themselves go to
                        // videoBaseUrl.
                        pdfUrl = videoData.fileUrl
                        Timber.e("Utl " + videoData.fileUrl)
                        val uploadMechanism = "azure"

                        if (uploadMechanism == "ftp") {

                            //video upload
                            val uploadFileUtils = UploadFileUtils(context)
                            val videoLocalUrl =
                                "http://203.0.113.10:8081/onpremise-organization-v3-2/" + videoData.fileName

                            pdfUrl = videoLocalUrl
                            uploadFileUtils.setFileUploadListener(uploadListener)
                            uploadFileUtils.uploadFile(
                                path,
                                videoData.fileId!!,
                                "application/pdf"
                            )


                        } else {


                            // With uploadMechanism set to "azure", this branch runs and the file
                            // goes up as blocks to videoBaseUrl.
                            startChunkedUpload(path, videoData.videoBaseUrl)

                        }
                    }
                }
            }


            override fun onError(message: String?) {

                // The message is shown before the dialog is hidden, and no upload or step call
                // follows.
                showErrorMessage(message)
                hideProgress()

            }

        }

        showProgress()
        // The listener is attached before the fetch so it is in place when the response arrives.
        videoStepRepository.setVideoInformationListener(uploadInfoCallback)
        videoStepRepository.fetchVideoInfo("pdf", "application/pdf", user.organizationId)

    }

    private fun showUploadProgress() {
        progressBar.visibility = View.VISIBLE
    }


    private fun hideUploadProgress() {
        progressBar.visibility = View.GONE
    }


    /**
     * For example, a 1,200,000-byte file gives blocks of 524288, 524288 and 151424 bytes, three
     * blocks in all. Every block is read into memory before any is sent.
     */
    private fun startChunkedUpload(srcFile: String, baseUrl: String) {


        blockIds = ArrayList<String>()
        blockUploads = ArrayList()
        totalBytes = 0
        uploadedBytes = 0
        blockCount = 0
        blockIndex = 0


        try {

            fileStream = FileInputStream(srcFile)
            sourceStream = BufferedInputStream(fileStream)

            // For a local file, available() is used as the total file size, and the loop below
            // runs until it reaches zero.
            totalBytes = sourceStream!!.available()

            while (sourceStream!!.available() > 0) {

                // Read the file in blocks of at most 512 KB
                val bufferSize = min(524288, sourceStream!!.available())
                val buffer = ByteArray(bufferSize)
                sourceStream!!.read(buffer, 0, bufferSize)

                // The ID is built from the count so far, so the third block gets Block-000002.
                // Zero padding and NO_WRAP give every encoded ID the same length.
                val blockIdString = "Block-" + padNumber(blockIds.size, 6)
                val mBlockIdString = Base64.encodeToString(
                    blockIdString.toByteArray(Charset.forName("UTF-8")),
                    Base64.NO_WRAP
                )

                blockCount += 1
                if (CommonUtil.isDebug)
                    Timber.e("%s", blockCount.toString())

                blockIds.add(mBlockIdString)
                blockUploads.add(createBlockUpload(baseUrl, buffer, mBlockIdString))
            }
            sourceStream!!.close()

            waitForBlockUploads(baseUrl, blockUploads)
        } catch (e: IOException) {
            if (CommonUtil.isDebug)
                Timber.e("Exception caught while preparing chunks ==>> %s", e.message)

        }
    }


    private fun waitForBlockUploads(
        baseUrl: String,
        blockUploads: ArrayList<Observable<VideoUploadResponse>>
    ) {

        // zip subscribes to every block upload and emits once, after each has produced a response.
        // The combiner ignores the responses and passes blockIds on. If any block fails, the zip
        // errors: doOnError shows a message and the observer's onError hides the dialog, so no
        // commit is made.
        showProgress()
        // The uploads are subscribed on the main thread, as they set the upload message, and
        // results arrive on the main thread so the observer can touch the dialog and views.
        Observable.zip(
            blockUploads
        ) { responses -> blockIds }.doOnError { t ->

            showUploadError()
        }.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            createBlockListObserver(
                baseUrl
            )
        )
    }

    /**
     * Left-pads with zeros to the given length and leaves longer numbers unchanged. For example,
     * padNumber(7, 6) gives 000007 and padNumber(1234567, 6) gives 1234567.
     */
    fun padNumber(number: Int, length: Int): String {
        var strNumber = "" + number
        while (strNumber.length < length) {
            strNumber = "0$strNumber"
        }
        return strNumber
    }

    private fun showUploadError() {
        // The message depends on connectivity at the moment of failure: a general error when
        // online, the no-internet text when offline.
        if (NetworkChecker.isNetworkAvailable(requireActivity())) {
            CommonUtil.showMessage(context, getString(R.string.some_thing_went_wrong))
        } else {
            CommonUtil.showMessage(context, getString(R.string.no_internet_message))
        }
        hideLoadingDialog()
    }


    private fun createBlockListObserver(baseUrl: String): Observer<ArrayList<String>> {
        return object : Observer<ArrayList<String>> {

            override fun onCompleted() {

            }

            override fun onError(e: Throwable) {
                if (CommonUtil.isDebug)

                    Timber.d("onError : " + e.message)
                hideProgress()
            }

            /**
             * The commit request is started and the dialog is hidden at once. submitNewStep or
             * updateStep shows it again once the commit succeeds.
             */
            override fun onNext(mBlockIdList: ArrayList<String>) {
                commitBlockList(baseUrl, mBlockIdList)
                hideProgress()

            }


        }
    }

    private fun createBlockUpload(
        baseUrl: String, blockContents: ByteArray, blockId: String
    ): Observable<VideoUploadResponse> {
        // Observable.create is lazy: the request is sent only when the zip subscribes.
        return Observable.create<VideoUploadResponse> { subscriber ->
            val videoUploadCallback = object : VideoUploadCallback {
                override fun onVideoUploaded(videoUploadResponse: VideoUploadResponse?) {
                    subscriber.onNext(videoUploadResponse)
                    subscriber.onCompleted()
                    // For example, with totalBytes 1,200,000, the first 524288-byte block gives
                    // 43.69, shown as 43. Completion order, not file order, drives this total.
                    uploadedBytes += blockContents.size
                    val uploadPercent = uploadedBytes / totalBytes.toFloat() * 100
                    if (CommonUtil.isDebug)
                        Timber.e("%s", uploadPercent.toString())
                    setUploadMessage("Uploading " + uploadPercent.toInt().toString() + "%")
                }

                override fun onError(message: String?) {
                    subscriber.onError(Throwable(message))
                }
            }
            setUploadMessage("Uploading " + "0" + "%")
            // A fresh repository per block gives each block its own upload listener, so concurrent
            // blocks do not overwrite each other's callback.
            videoStepRepository = VideoStepRepository(context)
            videoStepRepository.setVideoUploadListener(videoUploadCallback)

            val body =
                RequestBody.create("".toMediaTypeOrNull(), blockContents)
            // baseUrl already carries a query string, so the block parameters are appended with &.
            val mBlockUploadUrl = "$baseUrl&comp=block&blockId=$blockId"
            videoStepRepository.uploadVideo(mBlockUploadUrl, body, false)
        }.doOnError { e: Throwable ->
            Observable.error<Any>(
                IllegalStateException(
                    "executeUploadVideoAPI failed",
                    e
                )
            )
        }
    }


    private fun submitNewStep() {


        // Both outcomes hide the dialog. Success also marks uploadCompleted, so onResume can
        // navigate if state was saved meanwhile.
        val stepPostCallback = object : StepPostCallback {
            override fun onSuccess(stepPostApiResponse: StepPostApiResponse) {

                hideProgress()
                val stepAddedMsg = getString(R.string.step_added_successfully)
                showSuccessMessage(stepAddedMsg)

                uploadCompleted = true

                // After onSaveInstanceState, a back stack pop can throw, so navigation is left to
                // onResume.
                if (!stateSaved) {
                    navigateBack()
                }

            }

            override fun onError(message: String?) {
                showErrorMessage(message)
                hideProgress()
            }
        }

        showProgress()

        setUploadMessage("Uploading")
        val stepDataRepository = StepDataRepository(context)
        stepDataRepository.setResponseListener(stepPostCallback)
        stepDataRepository.submitStep(buildNewStepBody())


    }

    /**
     * Same flow as submitNewStep, but sends the existing step through submitStepAlternate and
     * shows the updated message.
     */
    private fun updateStep(stepData: TourSteps) {

        val stepPostCallback = object : StepPostCallback {
            override fun onSuccess(stepPostApiResponse: StepPostApiResponse) {

                hideProgress()

                val updateStepMsg = getString(R.string.step_updated_successfully)
                showSuccessMessage(updateStepMsg)

                uploadCompleted = true
                if (!stateSaved) {
                    navigateBack()
                }

            }

            override fun onError(message: String?) {
                showErrorMessage(message)
                hideProgress()
            }
        }

        showProgress()

        setUploadMessage("Uploading")
        val stepDataRepository = StepDataRepository(context)
        stepDataRepository.setResponseListener(stepPostCallback)
        stepDataRepository.submitStepAlternate(buildUpdateStepBody(stepData))

    }


    private fun navigateBack() {
        try {
            // Any failure, including no attached activity, is only logged and the fragment stays.
            requireActivity().supportFragmentManager.popBackStack()

        } catch (ex: Exception) {
            Timber.d("Exception caught during navigate to back %s", ex.message)
        }
    }

    /**
     * New steps are appended: with three steps already in tourPost, step_order becomes 4. The
     * remaining fields are fixed values, and the PDF details travel only inside step_settings.
     */
    private fun buildNewStepBody(): StepPostBody {
        val stepPostBody = StepPostBody()

        stepPostBody.tour_id = tourPost.tour_id
        stepPostBody.step_title = stepTitle
        stepPostBody.step_description = ""
        stepPostBody.step_image = 0
        stepPostBody.step_type = "textSlide"
        stepPostBody.step_settings = buildStepSettingsJson()
        stepPostBody.step_screen = 0
        stepPostBody.step_url = "https://google.com"
        stepPostBody.step_audio = "https://google.com"
        stepPostBody.step_audio_text = stepTitle
        stepPostBody.setStep_video_id(0)
        stepPostBody.step_order = tourPost.steps.size + 1

        return stepPostBody
    }

    private fun buildUpdateStepBody(stepData: TourSteps): StepPostBody {

        val stepPostBody = StepPostBody()

        // The tour id, step id and step order come from the existing step, so the update keeps its
        // place in the tour.
        stepPostBody.tour_id = stepData.tour_id.toInt()
        stepPostBody.step_id = stepData.step_id
        stepPostBody.step_title = stepTitle
        stepPostBody.step_image = 0
        stepPostBody.step_description = ""
        stepPostBody.step_type = "textSlide"
        stepPostBody.step_settings = buildStepSettingsJson()
        stepPostBody.step_screen = 0
        stepPostBody.step_url = "https://google.com"
        stepPostBody.step_audio = "https://google.com"
        stepPostBody.step_audio_text = stepTitle
        stepPostBody.setStep_video_id(0)
        stepPostBody.step_order = stepData.step_order.toInt()


        return stepPostBody
    }

    /**
     * The PDF type, URL and size are written only when pdfFileId is non-zero, that is after upload
     * info has been received. Otherwise a default TutorialStepSettings is serialized.
     */
    private fun buildStepSettingsJson(): String {

        val tutorialStepSettings = TutorialStepSettings()

        if (pdfFileId != 0) {

            tutorialStepSettings.setStepType("pdf")
            tutorialStepSettings.setPdfUrl(pdfUrl)
            tutorialStepSettings.setStepWidth(stepDimension)
            tutorialStepSettings.setStepHeight(stepDimension)
        }

        val gson = Gson()
        return gson.toJson(tutorialStepSettings)
    }

    /**
     * Lets a caller supply a local path directly. The picker flow also sets it through here.
     */
    fun setPdfPath(path: String) {
        pdfPath = path
    }

    fun setTourPost(tour: TourPostTour) {
        tourPost = tour
    }

    fun setTourStep(stepData: TourSteps) {
        tourStep = stepData
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This order matters: context must be set before the session, the repository and the
        // progress dialog are built from it.
        context = requireActivity()
        rootView = inflater.inflate(R.layout.ipcdk_layout_upload_pdf_tutorial, container, false)

        sessionManager = AppSessionManager(context)
        user = sessionManager.user

        videoStepRepository = VideoStepRepository(context)
        initProgressDialog()

        return rootView

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // bindViews runs before setupToolbar, and both need the inflated view, whose synthetic
        // accessors resolve only after onCreateView returns.
        bindViews(view)
        setupToolbar()
    }



    //remember the saved state so that navigating back waits until onResume
    override fun onSaveInstanceState(outState: Bundle) {
        // From here until onResume, fragment transactions such as popBackStack fail state checks,
        // so success callbacks leave navigation to onResume.
        super.onSaveInstanceState(outState)
        stateSaved = true
    }

    override fun onBackPressed() {
        // super runs first, then the discard dialog appears only after a validation has happened.
        super.onBackPressed()

        if (validationDone) {
            showDiscardDialog()
        } else {
            navigateBack()
        }
    }

    /**
     * Anything not starting with http counts as local: a cache path is local, while an https URL
     * is remote.
     */
    fun isLocalUrl(url: String): Boolean {
        return !url.startsWith("http")
    }


    /**
     * Completion listener for the FTP branch. Like the block list commit, it routes to updateStep
     * or submitNewStep depending on tourStep.
     */
    private val uploadListener = object : UploadFileUtils.UploadListener {
        override fun onUploadComplete() {
            if (tourStep != null) {
                updateStep(tourStep!!)
            } else {
                submitNewStep()
            }
        }

        override fun onUploadFailed(message: String?) {
            showUploadError()
        }
    }

    /**
     * Commits the uploaded blocks in list order; for two blocks the body is the XML header, then
     * BlockList holding two Latest entries. On success it goes on to the step call, and on error
     * it hides both dialogs and shows the message.
     */
    fun commitBlockList(baseUrl: String, mBlockIdList: ArrayList<String>) {
        val videoUploadCallback = object : VideoUploadCallback {

            override fun onVideoUploaded(videoUploadResponse: VideoUploadResponse?) {

                if (tourStep != null) {
                    updateStep(tourStep!!)
                } else {
                    submitNewStep()
                }


            }

            override fun onError(message: String?) {
                hideLoadingDialog()
                hideProgress()

                showErrorMessage(message)
            }
        }

        val builder = StringBuilder()
        builder.append("<?xml version='1.0' ?>")
        builder.append("<BlockList>")
        for (mBlockId in mBlockIdList) {
            builder.append("<Latest>").append(mBlockId).append("</Latest>")
        }
        builder.append("</BlockList>")

        val mBlockListUrl = "$baseUrl&comp=blocklist"
        val body = RequestBody.create(
            "".toMediaTypeOrNull(), builder.toString()
        )

        // Like each block, the commit gets its own repository and listener. The true flag marks
        // this request as the block list commit.
        videoStepRepository = VideoStepRepository(context)
        videoStepRepository.setVideoUploadListener(videoUploadCallback)
        videoStepRepository.uploadVideo(mBlockListUrl, body, true)
    }


    override fun onResume() {
        super.onResume()

        // Navigation runs only when a step call succeeded while state was saved, and is posted
        // 1000 ms later through a Handler on the main looper. stateSaved is cleared on every
        // resume.
        if (stateSaved && uploadCompleted) {
            stateSaved = false

            Handler().postDelayed({
                navigateBack()
            }, 1000)
        } else {
            stateSaved = false
        }

    }

}
