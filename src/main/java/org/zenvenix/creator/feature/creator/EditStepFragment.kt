/*
 * A fragment for creating or editing one tour step drawn over a captured screen image, either as a
 * message card or as an inline tooltip pointing at an element. loadArguments reads the step, event
 * and tour from the arguments, takes the screen bitmap from CaptureStore or downloads the stored
 * image, and shows it. Title, description, message position, delay, message image and crop area
 * live in fields that the edit dialogs, tooltip and message card all write. On save, onSaveClicked
 * validates the title and starts two uploads: the raw screen bitmap and a capture of the composed
 * view. onImageUploaded waits for both image ids, then postStep builds the step body and posts it,
 * and onSuccess or onError closes the flow.
 */
package org.zenvenix.creator.feature.creator

import GarroNia.OPEN_BRACE.ActivityHolder
import GarroNia.OPEN_BRACE.AppUtil
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.CaptureStore
import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.EventTracker
import GarroNia.OPEN_BRACE.ImageLoader
import GarroNia.OPEN_BRACE.StepImageUploadCallback
import GarroNia.OPEN_BRACE.StepPostCallback

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.google.gson.Gson

import java.io.File
import java.io.Serializable

import okhttp3.RequestBody

import org.zenvenix.creator.IPSDKCreatorService
import org.zenvenix.creator.R
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.messageStep.EditMessageStepDialog
import org.zenvenix.creator.feature.postStep.StepDataRepository
import org.zenvenix.creator.feature.uploadImage.UploadImageRepository
import org.zenvenix.creator.restapi.model.Base64ImageRequest
import org.zenvenix.creator.restapi.model.CroppedAreaData
import org.zenvenix.creator.restapi.model.StepImageUploadData
import org.zenvenix.creator.restapi.model.StepPostApiResponse
import org.zenvenix.creator.restapi.model.StepPostBody
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil
import org.zenvenix.creator.util.ProgressDialogUtil
import org.zenvenix.creator.util.popuptooltip.Tooltip

class EditStepFragment : BaseFragment(), StepPostCallback, StepImageUploadCallback {

    /**
     * Public size fields; showTooltip compares the target's y with half of screenHeight, so while
     * it is 0 any positive y counts as the lower half.
     */
    var screenWidth = 0
    var screenHeight = 0
    private var stepTitle = ""
    private var stepDescription = ""
    /**
     * "top" pins the message card to the top; setMessageGravity treats every other value as
     * bottom.
     */
    private var messagePosition: String = "top"
    /**
     * -1 until the dialog or the stored event data supplies a delay; it is written into eventData
     * before serializing.
     */
    private var delay: Int = -1
    var mContext: Context? = null
    var eventData: EventData? = null
    private var tourId: Int = 0
    private var tourTitle: String = ""
    var sessionManager: AppSessionManager? = null
    lateinit var progressDialog: Dialog
    var stepDataRepository: StepDataRepository? = null
    var uploadImageRepository: UploadImageRepository? = null
    /**
     * Collects upload responses for the current save; postStep runs when it holds exactly two.
     */
    private var imageUploads: ArrayList<StepImageUploadData> = arrayListOf()
    /**
     * Assigned in loadArguments; isMessageStep checks isInitialized before reading it.
     */
    lateinit var stepType: String
    private val dialogTag: String = "EditMessageStepDialog"
    private var messageImagePath: String? = null
    var actionBar: ActionBar? = null
    /**
     * Handed to EditMessageStepDialog in showEditDialog, so it must be assigned before that dialog
     * opens or the lateinit access throws.
     */
    lateinit var capturedImagePath: String
    private var tourSteps: TourSteps? = null
    /**
     * The raw screen image; submitImageUploads sends it as the step image, and it must be non-null
     * for any upload to start.
     */
    private var currentBitmap: Bitmap? = null
    var tvStepTitle: AppCompatTextView? = null
    var tvStepDescription: AppCompatTextView? = null
    /**
     * Delay before the capture broadcast is sent in launchStepService.
     */
    private val delayMillis: Long = 1000
    /**
     * Set by showMessageView or the tooltip layout listener; the last writer wins, and it is
     * serialized into the screen image upload.
     */
    private var croppedAreaData: CroppedAreaData? = null

    /**
     * Used by showTooltip to read the container's rectangle for the crop width.
     */
    val viewHelper = ActivityHolder()

    var rootView: View? = null
    private var messageContentView: CardView? = null
    private var mainContentView: RelativeLayout? = null
    private var imageView: AppCompatImageView? = null
    private var messageImageContainer: ConstraintLayout? = null
    private var imageProgressBar: ProgressBar? = null
    /**
     * Extra pixels added to the tooltip crop height.
     */
    private val tooltipOffset = 30
    /**
     * True while a message image is still loading; save from the menu is ignored until the load
     * callback sets it back to false.
     */
    private var imageLoaded = false

    /**
     * Cached in onPrepareOptionsMenu so the save item can be greyed out while a message image
     * loads.
     */
    private var saveMenuItem: MenuItem? = null


    /**
     * Receives the message dialog's result, stores each value in the fields that buildStepBody and
     * launchStepService read, and redraws the card with them.
     */
    private var dialogListener = object : EditMessageStepDialog.OnMessageSetListener {
        override fun onMessageSet(
            headline: String, description: String,
            messagePosition: String, delay: Int, imageUrl: String?
        ) {
            stepTitle = headline
            stepDescription = description
            this@EditStepFragment.messagePosition = messagePosition
            this@EditStepFragment.delay = delay
            messageImagePath = imageUrl
            showMessageStep(headline, description, messagePosition, messageImagePath)
        }

        override fun onDismissed() {}
    }


    /**
     * Without this the options menu callbacks below are never invoked, so there would be no save
     * action.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    companion object {
        /**
         * The tour id travels as a string and is parsed to Int in loadArguments, so a non-numeric
         * id throws NumberFormatException there.
         */
        @JvmStatic
        fun newInstance(
            guideId: String,
            guideTitle: String,
            stepType: String?,
            event: EventData,
            step: TourSteps? = null
        ):
                EditStepFragment {
            val fragment = EditStepFragment()
            val bundle = Bundle().apply {
                putString("tour_id", guideId)
                putString("tour_title", guideTitle)
                putString("step_type", stepType)
                putSerializable("event_data", event)
                // step is null when creating a new step. isEditStep depends on that null.
                putSerializable("step_data", step)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated view is kept and returned again on later onCreateView calls instead of
        // being inflated anew.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.ipsdk_creator_activity, container, false)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Later code casts mContext to Activity and uses it with !!, so it must be set before
        // setupActionBar and loadArguments run.
        mContext = requireActivity()
        sessionManager = AppSessionManager(requireActivity())
        stepDataRepository = StepDataRepository(requireContext())
        uploadImageRepository = UploadImageRepository(requireContext())
        messageContentView = view.findViewById(R.id.messageStepContent)
        mainContentView = view.findViewById(R.id.rl_fullimage)
        imageView = view.findViewById(R.id.iv_viewImage)
        messageImageContainer = view.findViewById(R.id.cl_messageStep_imageContainer)
        imageProgressBar = view.findViewById(R.id.progressBar_message_image)

        // setupActionBar needs mContext; loadArguments comes last because showMessageStep calls
        // requireView and uses the views found above.
        setupActionBar()
        loadArguments()
    }

    private fun setupActionBar() {
        // A plain cast: a host of another activity type throws ClassCastException, while no
        // activity gives null and skips the setup.
        val activity = activity as IPSDKHomeDialogActivity?
        actionBar = activity?.supportActionBar
        actionBar?.show()
        actionBar?.title = ""
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(true)
        actionBar?.setBackgroundDrawable(ContextCompat.getDrawable(mContext!!, R.color.white))
        actionBar?.setHomeAsUpIndicator(
            ContextCompat.getDrawable(
                mContext!!,
                R.drawable.ipsdk_ic_back_arrow
            )
        )

    }

    private fun updateTitle() {
        // Edit mode means the step_data argument was non-null, so this is only correct after
        // loadArguments has read tourSteps.
        val title = if (isEditStep()) {
            getString(R.string.ipsdk_edit_step_screen_title)
        } else {
            getString(R.string.ipsdk_create_step_screen_title)
        }
        (activity as IPSDKHomeDialogActivity?)?.setToolbarTitle(title)
    }

    private fun loadArguments() {
        // Both repositories report back to this fragment; registration happens before any save can
        // start.
        stepDataRepository?.setResponseListener(this)
        uploadImageRepository?.setUploadImageResponseInterface(this)
        // Created here; showProgress and dismissProgress check isInitialized, so earlier calls do
        // nothing.
        progressDialog = ProgressDialogUtil.getProgressDialog(requireActivity())

        arguments?.let {
            eventData = it.getSerializable("event_data") as EventData
            // For example "42" becomes 42; a missing id becomes 0.
            tourId = it.getString("tour_id", "0").toInt()
            stepType = it.getString("step_type", null)
            tourTitle = it.getString("tour_title", null)
            tourSteps = it.getSerializable("step_data") as TourSteps?
        }


        // The capture is handed over through the CaptureStore singleton and cleared by
        // setCurrentBitmap, so each capture is shown once.
        val bitmap = CaptureStore.getInstance()?.getBitmap()
        updateTitle()

        // Edit mode: texts come from the stored step, while message position, delay and image come
        // from the event data.
        if (tourSteps != null) {
            stepTitle = tourSteps?.step_title ?: ""
            stepDescription = tourSteps?.step_description ?: ""
            eventData?.let {
                messageImagePath = it.getImage_message_step()
                messagePosition = it.getMessage_position().toString()
                delay = it.getDelay()
            }
            if (stepType == "message") showMessageStep(
                stepTitle,
                stepDescription,
                messagePosition,
                messageImagePath
            )
            // A fresh capture takes precedence over the stored image of the step being edited.
            if (bitmap != null) {
                setCurrentBitmap(bitmap)
            } else {
                mContext?.let {
                    // The CDN signature is appended directly to the stored image URL to form the
                    // download address.
                    val imageUrl = tourSteps?.image_url!! + sessionManager?.getUser()?.getCdnSignature()
                    loadBitmapFromUrl(imageUrl)
                }
            }
        } else if (bitmap != null) {
            setCurrentBitmap(bitmap)
        }
    }

    /**
     * Keeps the bitmap for upload and clears the store so no later screen picks up the same
     * capture.
     */
    private fun setCurrentBitmap(bitmap: Bitmap) {
        currentBitmap = bitmap
        CaptureStore.getInstance()?.setBitmap(null)
        showBitmap(bitmap)
    }

    /**
     * The progress dialog stays up until the loader calls back with the bitmap.
     */
    private fun loadBitmapFromUrl(url: String) {
        mContext?.let {
            showProgress()
            ImageLoader.loadBitmap(it, url, object : ImageLoader.ImageLoadCallback {
                override fun onBitmapLoaded(bitmap: Bitmap) {
                    dismissProgress()
                    currentBitmap = bitmap
                    showBitmap(bitmap)
                }
            })
        }
    }

    private fun showBitmap(bitmap: Bitmap) {
        imageView?.setImageBitmap(bitmap)
        // Posting to the main looper runs BitmapReadyRunnable in a later message, after the image
        // has been set on the view.
        Handler(Looper.getMainLooper()).post(BitmapReadyRunnable(this, bitmap))
    }

    /**
     * Decodes only the bounds, so no pixel memory is used; the pair is (height, width), in that
     * order.
     */
    private fun readImageSize(uri: Uri?): Pair<Int, Int> {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(File(uri!!.path).absolutePath, options)
        return Pair(options.outHeight, options.outWidth)
    }

    private fun hideActionBar() {
        actionBar?.hide()
    }

    private fun isMessageStep(): Boolean {
        // The isInitialized check makes this return false instead of throwing when stepType was
        // never set.
        return this::stepType.isInitialized && stepType == "message"
    }

    /**
     * A new message step opens the edit dialog at once; in edit mode the card is shown and the
     * dialog opens only when the card is tapped.
     */
    private fun setupMessageView() {
        val messageView = requireView().findViewById<View>(R.id.messageView)
        messageView.visibility = View.VISIBLE
        messageView.visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.btMessageNextStep).visibility = View.GONE
        requireView().findViewById<CardView>(R.id.messageStepContent).setOnClickListener {
            showEditDialog()
        }

        if (!isEditStep()) {
            showEditDialog()
        }
    }

    private fun showEditDialog() {
        val dialog = EditMessageStepDialog()
        dialog.setMessageStepData(
            dialogListener, stepTitle,
            stepDescription, messagePosition,
            delay, messageImagePath, capturedImagePath
        )
        activity?.supportFragmentManager?.let {
            dialog.show(it, dialogTag)
        }
    }


    /**
     * Fills the message card; with an image path, imageLoaded becomes true and save stays blocked
     * until loadMessageImage's callback runs.
     */
    private fun showMessageStep(
        title: String,
        description: String,
        position: String, imagePath: String?
    ) {
        requireView().findViewById<View>(R.id.messageView).visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.btMessageNextStep).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.tvMessageTitle).text = title
        requireView().findViewById<AppCompatTextView>(R.id.tvMessageDescription).text = description
        setMessageGravity(position)

        if (imagePath != null) {
            imageLoaded = true
            loadMessageImage(imagePath + sessionManager?.getUser()?.getCdnSignature())
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.cl_messageStep_imageContainer).visibility =
                View.GONE
        }
    }


    /**
     * Records the card's area for the screen upload: top is the card's absolute top minus the bar
     * insets, right is the container width and bottom is the card's height. For example, an
     * absolute top of 600 with a 63 px status bar and a 126 px navigation bar gives top 411.
     */
    private fun showMessageView() {

        val heightPosition = getAbsoluteTop(messageContentView!!)
        val top = heightPosition - getTotalInsetTop()
        val right = mainContentView!!.measuredWidth
        val bottom = messageContentView!!.measuredHeight
        return setCroppedArea(0, top, right, bottom)
    }

    private fun getAbsoluteLeft(myView: View): Int {
        // Adds each left offset while walking up the parents until the parent is the root view.
        return if (myView.parent == myView.rootView) myView.left else myView.left + getAbsoluteLeft(
            myView.parent as View
        )
    }

    private fun getAbsoluteTop(myView: View): Int {
        // For example, a view at top 40 inside a parent at top 100 whose parent is the root gives
        // 140.
        return if (myView.parent == myView.rootView) myView.top else myView.top + getAbsoluteTop(
            myView.parent as View
        )
    }

    private  fun getTotalInsetTop(): Int {
        // The sum of both system bar heights, subtracted from the card's absolute top in
        // showMessageView.
        return  getStatusBarHeight() + getNavigationBarHeight()
    }

    private fun getStatusBarHeight(): Int {
        var result = 0
        // Looks up the platform dimension by name; an id of 0 means not found, and the height is
        // then 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        result = if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
        return result
    }

    private fun getNavigationBarHeight(): Int {
       val resources: Resources = mContext!!.resources
       // Same lookup as the status bar; a device without this dimension yields 0.
       val resourceId = resources.getIdentifier("navigation_bar_height","dimen","android")
       var height: Int =0
       if (resourceId > 0){
           height = resources.getDimensionPixelSize(resourceId)
       }
       return  height
    }

    /**
     * Greys out the save item while a message image loads; this does nothing until
     * onPrepareOptionsMenu has cached the item.
     */
    private fun tintMenuInactive() {
        saveMenuItem?.let {
            CommonUtil.tintMenuItem(
                it, resources.getColor(R
                    .color.ipsdk_toolbar_inactive))
        }
    }
    private fun tintMenuActive() {
        saveMenuItem?.let {
            CommonUtil.tintMenuItem(
                it, resources.getColor(R
                    .color.ipsdk_icon_color))
        }
    }

    /**
     * Shows the image container and spinner, and greys out save until the image arrives.
     */
    private fun loadMessageImage(url: String) {
        messageImageContainer?.visibility = View.VISIBLE
        imageProgressBar?.visibility = View.VISIBLE
        tintMenuInactive()
        mContext?.let {
            ImageLoader.loadImage(
                it, url,
                requireView().findViewById<AppCompatImageView>(R.id.ivMessageImage),
                object : ImageLoader.ImageLoadCallback {
                    override fun onBitmapLoaded(bitmap: Bitmap) {
                        imageProgressBar?.visibility = View.GONE
                        // Clears the loading flag, so the save item works again.
                        imageLoaded = false
                        tintMenuActive()
                    }
                })
        }
    }

    /**
     * The card's layout params use weight 1 with gravity TOP for "top" and BOTTOM for anything
     * else.
     */
    private fun setMessageGravity(position: String) {
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.weight = 1.0f
        params.gravity = if (position == "top") Gravity.TOP else Gravity.BOTTOM
        requireView().findViewById<LinearLayout>(R.id.messageStepLayout).layoutParams = params
    }

    /**
     * With the screen shown: a message step opens its card, an inline step gets the element cut out
     * and its tooltip once the image is laid out.
     */
    fun processBitmap(bitmap: Bitmap, eventData: EventData) {
        if (isMessageStep()) setupMessageView() else observeImageLayout(bitmap, eventData)
    }

    /** Without a captured element there is nothing to place: the screen is uploaded as it is. */
    fun isDirectUpload(): Boolean = eventData == null

    /**
     * Calls onSaveClicked directly, without the imageLoaded check that the menu path applies.
     */
    fun uploadSelectedImage() = onSaveClicked()

    /** The overlay is kept over the shown image. */
    fun getOverlayLeft(): Int = imageView?.left ?: 0

    /**
     * Both overlay getters return 0 while the image view is missing.
     */
    fun getOverlayTop(): Int = imageView?.top ?: 0

    /**
     * Setting x and y moves the overlay visually inside its parent; nothing happens when the
     * fragment has no view.
     */
    fun updateOverlayPosition(left: Int, top: Int) {
        view?.findViewById<LinearLayout>(R.id.ll_overlay)?.let {
            it.x = left.toFloat()
            it.y = top.toFloat()
        }
    }

    /**
     * The bitmap's width and height are passed to the pre-draw listener, which is registered on
     * the image view.
     */
    private fun observeImageLayout(bitmap: Bitmap, eventData: EventData) {
        val h = bitmap.height
        val w = bitmap.width
        val viewTreeObserver = imageView?.viewTreeObserver
        viewTreeObserver?.addOnPreDrawListener(OverlayPreDrawListener(this, eventData, w, h))
    }



    /**
     * Safe to call before the dialog exists or when it is already hidden.
     */
    private fun dismissProgress() {
        if (this::progressDialog.isInitialized) {
            if (progressDialog.isShowing) {
                progressDialog.dismiss()
            }
        }
    }

    private fun showProgress() {
        if (this::progressDialog.isInitialized) {
            progressDialog.show()
        }
    }

    /**
     * True only above 80 percent: 1700 of 2000 (85) is tall, while 1600 of 2000 (exactly 80) is
     * not.
     */
    fun isTallView(screenHeight: Int, viewHeight: Int): Boolean {
        return ((viewHeight.toFloat() / screenHeight.toFloat()) * 100 > 80)
    }

    /**
     * Inflates a tooltip filled with the current title and description; tapping it opens the title
     * editor, and once it is laid out the area around the anchor is recorded as the crop.
     */
    fun showTooltip(
        context: Context,
        targetView: View?,
        viewGroup: ViewGroup,
        isCentered: Boolean
    ) {

        val toolTipView =
            LayoutInflater.from(context).inflate(R.layout.ipsdk_player_tooltipview, null)
        tvStepTitle = toolTipView.findViewById<AppCompatTextView>(R.id.tvTooltipTitle)
        tvStepTitle!!.text = stepTitle
        tvStepDescription = toolTipView.findViewById<AppCompatTextView>(R.id.tvTooltipDescription)
        tvStepDescription!!.visibility = View.VISIBLE
        tvStepDescription!!.text = stepDescription

        val tvNext = toolTipView.findViewById<AppCompatTextView>(R.id.btCallNextStep)

        toolTipView.setOnClickListener {
            showTitleEditDialog(tvStepTitle!!, tvStepDescription!!)
        }

        // An EditText target shows the next button and takes focus; other targets hide it.
        if (targetView is EditText) {
            tvNext.visibility = View.VISIBLE
            targetView.requestFocus()
        } else {
            tvNext.visibility = View.GONE
        }


        val viewHelper = ActivityHolder()
        viewHelper.getViewRect(targetView!!)

        // The tooltip is placed above the target when the target's y is in the lower half of the
        // screen. isCentered overrides this choice below.
        val showOnTop = targetView.y > screenHeight / 2
        // For example, with screenHeight 2000 a target at y 1200 gets gravity 1 and one at y 400
        // gets 3, while isCentered forces 4 either way.
        var gravity = if (showOnTop) 1 else 3
        gravity = if (isCentered) 4 else gravity

        val tooltip: Tooltip? = Tooltip.Builder(context).anchor(targetView, gravity).content(toolTipView)
            .parent(viewGroup).dismissOnInsideTouch(true)
            .dismissOnOutsideTouch(true).modal(false).animated(false).showArrow(false)
            .offset(Tooltip.TooltipOffset(35, 30, -1))
            .build()

        // The tag lets other code find this tooltip among the container's children.
        tooltip?.tag = Constants.tooltipTag
        val mainContainer = requireView().findViewById<RelativeLayout>(R.id.rl_fullimage)
        // The container rectangle is read now; its width becomes the crop's right edge.
        val rect = this.viewHelper.getViewRect(mainContainer)
        val vto = tooltip?.contentView?.viewTreeObserver
        if (vto != null) {
            if (vto.isAlive) {
                vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
                    override fun onGlobalLayout() {
                        // The listener removes itself first, so the crop is recorded once, on the
                        // first layout.
                        tooltip?.contentView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                        val anchorView = tooltip?.getAnchorView()
                        anchorView?.let {
                            val anchorViewHeight = Math.min(anchorView.y, anchorView.y).toInt()
                            // For gravity 1 the crop starts below the anchor: an anchor at y 500
                            // with height 120 gives y 620, and the height is 120 + 120 + 30 = 270.
                            val offset = if (gravity == 1) {
                                anchorView.measuredHeight
                            } else {0}

                            val y = anchorViewHeight + offset
                            val height = anchorView.height + anchorView.height + tooltipOffset
                            setCroppedArea(0, y, rect.width(), height)
                        }
                    }
                })
            }
        }
    }

    /**
     * Stores the crop area that the next uploadBase64Image serializes.
     */
    private fun setCroppedArea(left: Int, top: Int, right: Int, bottom: Int) {
        croppedAreaData = CroppedAreaData(left, top, right, bottom )
    }

    /**
     * A modal editor for the tooltip texts; it cannot be cancelled by touching outside and closes
     * only through its OK or Cancel buttons.
     */
    private fun showTitleEditDialog(tvStepTitle: AppCompatTextView, tvDescription: AppCompatTextView) {

        val builder =
            AlertDialog.Builder(requireActivity(), R.style.IPSDKAlertDialogTheme)
        val view = layoutInflater.inflate(R.layout.ipsdk_step_title_description_dailogue, null)
        builder.setCancelable(false)
        builder.setView(view)
        val dialog = builder.create()

        val tvStepNumber = view.findViewById<AppCompatTextView>(R.id.tv_inlineStep_stepNoTV)
        val etTitle = view.findViewById<AppCompatEditText>(R.id.etTitle)
        etTitle.setText(tvStepTitle.text.toString().trim())

        val tvTitleCount = view.findViewById<AppCompatTextView>(R.id.tvTitleCount)
        // The counter reads as length/maximum, for example "12/" followed by
        // Constants.maxTitleLength.
        tvTitleCount.text = "${etTitle.text.toString().trim().length}/${Constants.maxTitleLength}"
        etTitle.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                tvTitleCount.text = "${p0?.length}/${Constants.maxTitleLength}"
                CommonUtil.checkTextLimit(
                    mContext, etTitle.text.toString(), tvTitleCount,
                    Constants.maxTitleLength
                )
            }

            override fun afterTextChanged(p0: Editable?) {}
        })

        val etDescription = view.findViewById<AppCompatEditText>(R.id.etDescription)
        etDescription.setText(tvDescription.text.toString().trim())

        val tvDescriptionCount = view.findViewById<AppCompatTextView>(R.id.tvDescriptionCount)
        tvDescriptionCount.text = "${etDescription.text.toString().trim().length}/${Constants.maxDescriptionLength}"
        etDescription.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                tvDescriptionCount.text = "${p0?.length}/${Constants.maxDescriptionLength}"
                CommonUtil.checkTextLimit(
                    mContext, etDescription.text.toString(),
                    tvDescriptionCount, Constants.maxDescriptionLength
                )
            }

            override fun afterTextChanged(p0: Editable?) {}
        })

        val btOk = view.findViewById<AppCompatTextView>(R.id.btOk)
        val btCancel = view.findViewById<AppCompatTextView>(R.id.btCancel)
        btOk.setOnClickListener {
            // The trim drops spaces and control characters; a blank title shows a toast and the
            // dialog stays open.
            if (etTitle.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                val title = etTitle.text.toString().trim()
                // The step fields and the tooltip views are updated together, so the saved body
                // matches what is on screen.
                stepTitle = title
                tvStepTitle.text = title
                val description = etDescription.text.toString().trim()
                stepDescription = description
                tvDescription.text = description
                // A single-space hint replaces any earlier placeholder, so an empty description
                // shows no hint text.
                tvDescription.setHint(" ")
                dialog.dismiss()
            } else {
                Toast.makeText(mContext, getText(R.string.step_title_required), Toast.LENGTH_SHORT)
                    .show()
            }
        }

        btCancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Blank values set the placeholder hint and others set the text; nothing happens until
     * showTooltip has created the views.
     */
    private fun updateStepTexts(title: String?, description: String?) {
        if (tvStepTitle != null) {
            when (title.isNullOrBlank()) {
                true -> tvStepTitle!!.hint = mContext?.getString(R.string.ipsdk_add_title)
                else -> tvStepTitle!!.text = title
            }
        }
        if (tvStepDescription != null) {
            when (description.isNullOrBlank()) {
                true -> tvStepDescription!!.hint = mContext?.getString(R.string.ipsdk_add_desc)
                else -> tvStepDescription!!.text = description
            }
        }
    }

    /**
     * Re-records the screen for an existing step. Without overlay permission on API 23 and above,
     * it opens the permission screen and stops; otherwise it writes the current settings into the
     * step, starts the creator service with it, finishes the activity, and broadcasts the capture
     * event one second later.
     */
    private fun launchStepService() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            !Settings.canDrawOverlays(mContext)
        ) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + mContext?.packageName)
            )
            (mContext as Activity).startActivityForResult(
                intent,
                Constants.requestCodeStepSettings
            )
            return
        }

        // Build Intent with Serializable Object and send the object to Service
        val intent = Intent(mContext, IPSDKCreatorService::class.java)

        val step = tourSteps

        if (step != null) {
            eventData?.let {
                it.setMessage_position(messagePosition)
                it.setDelay(delay)
                it.setImage_message_step(messageImagePath)
            }
            // The message fields were just written into eventData, so the JSON carries the current
            // position, delay and image.
            step.step_settings = Gson().toJson(eventData).toString()
            step.step_title = stepTitle
            step.step_description = stepDescription
            tourSteps = step
        }

        // For a new step tourSteps is null, and the extra carries null.
        intent.putExtra("step_data", tourSteps as Serializable?)

        // From API 26 a service started from the background must go through startForegroundService
        // and then call startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext?.startForegroundService(intent)
        } else {
            mContext?.startService(intent)
        }
        val insertSteps = Intent("event_capture_steps")
        insertSteps.putExtra("event_event", "event_capture_steps")
        insertSteps.putExtra("step_type", tourSteps?.step_type)
        insertSteps.putExtra("tour_id", tourSteps?.tour_id)
        insertSteps.putExtra("tour_title", tourTitle)

        // The broadcast is posted before finish() and still runs on the main looper after the
        // activity closes.
        Handler(Looper.getMainLooper()).postDelayed({ startIntent(insertSteps) }, delayMillis)
        (mContext as Activity).finish()
    }

    private fun startIntent(intent: Intent) {
        AppUtil.sendBroadcast(mContext, intent)
    }

    /**
     * Checks the network, then that the title is non-empty; clearing imageUploads starts the
     * two-response count from zero for this save.
     */
    private fun onSaveClicked() {

        if (AppUtil.isNetworkAvailable(requireActivity())) {
            if (validateTitle()) {
                showProgress()
                imageUploads.clear()
                // The close icon is hidden just before submitImageUploads captures the container.
                requireView().findViewById<AppCompatImageView>(R.id.messageStepcloseIcon)
                    .visibility = View.GONE
                submitImageUploads()
            }
        } else {
            CommonUtil.showToast(mContext, getString(R.string.no_internet_message))
        }
    }

    /**
     * Edits go through submitStepAlternate, while new steps go through submitStep in postStep.
     */
    private fun saveStep(stepPostBody: StepPostBody) {
        stepDataRepository?.submitStepAlternate(stepPostBody)
    }

    private fun submitImageUploads() {
        // A message step records its card area before the capture so that the crop matches the
        // screenshot.
        if (isMessageStep()) showMessageView()

        val view = this.view?.findViewById<RelativeLayout>(R.id.rl_fullimage)
        // The screen image is a capture of the whole container, overlays included; currentBitmap
        // is the plain screen image.
        val screenImage = if (view != null) ActivityHolder().captureBitmap(view) else null
        val overlayBase64Image = screenImage?.let { CommonUtil.encodeBitmapToBase64(it) }
        val requestBody = currentBitmap?.let { CommonUtil.bitmapToRequestBody(it) }
        // Neither upload starts unless both payloads exist, because onImageUploaded waits for two
        // responses. A null bitmap or a failed capture means nothing is sent, and it ends like a
        // failed upload.
        if (requestBody != null && overlayBase64Image != null){
            uploadRequestBody(requestBody)
            uploadBase64Image(overlayBase64Image)
        } else {
            onError(null)
        }
    }

    /**
     * With no crop area the request carries an empty string in place of the crop JSON.
     */
    private fun uploadBase64Image(overlayBase64Image: String) {
        var croppedDataString = ""
        if (croppedAreaData != null){
            croppedDataString =  Gson().toJson(
                croppedAreaData, CroppedAreaData::class.java)
        }

        val base64ImageRequest = Base64ImageRequest(overlayBase64Image, "false",croppedDataString)
        uploadImageRepository?.uploadBase64Image(base64ImageRequest, Constants.screenImage)
    }

    private fun uploadRequestBody(imageStepRequestBody: RequestBody) {
        // The type tag passed here is what postStep uses to tell this response from the screen
        // image's.
        uploadImageRepository?.uploadImage(imageStepRequestBody, Constants.stepImage)
    }

    private fun isEditStep(): Boolean {
        // A step was passed in through newInstance, so this screen is editing rather than
        // creating.
        return tourSteps != null
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Kept so the tint helpers can reach the save item.
        saveMenuItem = menu.findItem(R.id.ipsdk_action_save)
    }

    /**
     * Asks before discarding; on OK, message and inline steps return through finishEditing and
     * other types close the activity.
     */
    override fun onBackPressed() {
        CommonUtil.showAlertDialog(
            requireActivity(), "", getString(R.string.discard_step), getString(R.string.ipsdk_ok), getString(R.string.ipsdk_cancel),
            DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (stepType == "message" || stepType == "inline") {
                        finishEditing()
                    } else {
                        activity?.finish()
                    }
                }
            }
        )
    }

    /**
     * Shows save, hides logout and publish, and offers the re-record entry only in edit mode.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.ipsdk_edit_step_activity, menu)
        menu.findItem(R.id.ipsdk_action_logout)?.isVisible = false
        menu.findItem(R.id.ipsdk_action_publish)?.isVisible = false
        menu.findItem(R.id.ipsdk_action_save)?.isVisible = true
        menu.findItem(R.id.ipsdk_changes_screen)?.isVisible = isEditStep()

        // The non-null cast requires the menu layout to give the save item a Button action view.
        val btnSave = menu.findItem(R.id.ipsdk_action_save)?.actionView as Button
        btnSave.setAllCaps(false)

        val bgColor = ContextCompat.getColor(requireActivity(), R.color.ipsdk_color_transparent)
        btnSave.setBackgroundColor(bgColor)
        btnSave.setText(menu.findItem(R.id.ipsdk_action_save).title)
        btnSave.setTextSize(16F)
        btnSave.setTypeface(Typeface.DEFAULT)
        btnSave.setTextColor(
            ContextCompat.getColor(
                requireActivity(),
                R.color.ilsdk_primary_text_color
            )
        )
        // Clicks on the custom button go through onOptionsItemSelected, so the imageLoaded guard
        // applies to them too.
        btnSave.setOnClickListener {
            onOptionsItemSelected(menu.findItem(R.id.ipsdk_action_save))
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Save is ignored while a message image is loading; the re-record entry goes to
            // launchStepService.
            R.id.ipsdk_action_save -> if (!imageLoaded) onSaveClicked()
            R.id.ipsdk_changes_screen -> launchStepService()
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Increments the stored step count; a new step's toast shows the new count, for example 3
     * becomes "4". Message steps and edits then return through finishEditing, which resets the
     * count to 0, and a new inline step closes the activity.
     */
    override fun onSuccess(stepPostApiResponse: StepPostApiResponse) {

        mContext?.let {
            dismissProgress()
            sessionManager?.let { sessionManager ->
                sessionManager.setStepCount(sessionManager.getStepCount() + 1)
            }

            if (isEditStep()) {
                showMessage(getString(R.string.step_updated_successfully))
            } else {
                showMessage("${getString(R.string.ipsdk_step)} ${sessionManager?.getStepCount()} ${getString(R.string.inline_step_added_successfully)}")
            }

            if (!(mContext as Activity).isFinishing) {
                if (isMessageStep() || isEditStep()) {
                    finishEditing()
                } else {
                    (mContext as Activity).finish()
                }
            }
        }
    }

    /**
     * Upload failures share the same toast handling as step errors.
     */
    override fun onImageUploadError(message: String?) = onError(message)

    /**
     * Each upload reports separately; the response is recorded, and the step is posted only when
     * the second one arrives while the activity is still open.
     */
    override fun onImageUploaded(imageResponseData: StepImageUploadData) {

        mContext?.let {
            imageUploads.add(imageResponseData)
            if (!(mContext as Activity).isFinishing) {
                // Both uploads (step image and screen image) must report back before the step is
                // posted. The check is for exactly two, so a third callback never posts again. The
                // list is emptied on each save.
                if (imageUploads.size == 2) {
                    postStep()
                }
            }
        }
    }

    /**
     * Puts each uploaded id in the field for its type and ignores any other type, then posts the
     * body as an edit or a new step.
     */
    private fun postStep() {
        val stepPostBody = buildStepBody()
        for (stepImages in imageUploads) {
            val imageType = stepImages.getImageType()
            when {
                imageType == Constants.stepImage -> stepPostBody.step_image = stepImages.image_id
                imageType == Constants.screenImage -> stepPostBody.step_screen =
                    stepImages.image_id
            }
        }

        if (isEditStep()) {
            saveStep(stepPostBody)
        } else {
            stepDataRepository?.submitStep(stepPostBody)
        }
    }

    /**
     * A message from the server is shown as is; null gives a generic text, and the no-network text
     * takes precedence over both.
     */
    override fun onError(message: String?) {
        dismissProgress()
        if (AppUtil.isNetworkAvailable(requireActivity())) {
            if (message != null) {
                CommonUtil.showToast(mContext, message)
            } else {
                CommonUtil.showToast(
                    mContext,
                    getString(R.string.some_thing_went_wrong)
                )
            }
        } else {
            CommonUtil.showToast(mContext, getString(R.string.no_internet_message))
        }
    }

    /**
     * Only a zero-length title is rejected; a title of only spaces passes this check.
     */
    private fun validateTitle(): Boolean {

        if (stepTitle.length == 0) {
            Toast.makeText(
                mContext,
                getString(R.string.enter_valid_step_title),
                Toast.LENGTH_LONG
            ).show()
            return false
        } else {
            return true
        }
    }

    /**
     * Writes the message settings into eventData before it is serialized into step_settings.
     */
    private fun buildStepBody(): StepPostBody {
        val stepPostBody = StepPostBody()
        eventData?.let {
            it.setMessage_position(messagePosition)
            it.setDelay(delay)
            it.setImage_message_step(messageImagePath)
        }

        stepPostBody.tour_id = tourId
        stepPostBody.step_title = stepTitle
        // Placeholders only. They are overwritten by the existing step's ids below, then by the
        // uploaded ids in postStep.
        stepPostBody.step_image = 0
        stepPostBody.step_description = stepDescription
        // The type follows stepType, so any value other than "message" is sent as "inline".
        stepPostBody.step_type = if (isMessageStep()) "message" else "inline"
        stepPostBody.step_settings = Gson().toJson(eventData).toString()
        stepPostBody.step_screen = 0
        stepPostBody.step_url = "http"
        stepPostBody.step_audio = "http"
        // For example, "Tap here" and "Then save" give "Tap here  Then save"; an empty description
        // gives just "Tap here".
        stepPostBody.step_audio_text =
            stepTitle + (if (stepDescription.isEmpty()) "" else "  $stepDescription")
        stepPostBody.setStep_video_id(0)

        // An edit keeps the stored order, which must parse as an integer; a new step takes count +
        // 1, for example 2 gives 3.
        stepPostBody.step_order = if (isEditStep()) {
            Integer.parseInt(tourSteps?.step_order!!)
        } else {
            sessionManager?.getStepCount()!! + 1
        }

        // An edit carries the existing ids, so an upload type that never returned keeps the old
        // image.
        tourSteps?.let { step ->
            stepPostBody.step_id = step.step_id
            stepPostBody.step_screen = (Integer.parseInt(step.step_screen))
            stepPostBody.step_image = (Integer.parseInt(step.step_image))
        }

        return stepPostBody
    }

    /**
     * Pops this fragment, resets the step count to 0 and notifies listeners that the steps and the
     * tour changed.
     */
    private fun finishEditing(){
        activity?.supportFragmentManager?.popBackStack()
        sessionManager?.setStepCount(0)
        mContext?.let {
            EventTracker.notifyStepsChanged(it)
            EventTracker.notifyTourUpdated(it, tourId.toString(), tourTitle)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both repositories stop delivering to this fragment once its view is destroyed.
        uploadImageRepository?.unSubscribe()
        stepDataRepository?.unSubscribe()
    }


    /**
     * Draws the bitmap, then covers everything outside rect with the inline overlay colour,
     * leaving the target area uncovered.
     */
    class CutoutDrawable(private val context: Context, private val rect: Rect) : BitmapDrawable() {
        private val path: Path = Path()

        override fun draw(canvas: Canvas) {
            super.draw(canvas)

            val backgroundPaint = Paint()
            backgroundPaint.style = Paint.Style.FILL
            backgroundPaint.color = Color.TRANSPARENT

            val rectPath = Path()
            val targetViewBounds =
                RectF(
                    rect.left.toFloat(),
                    rect.top.toFloat(),
                    rect.right.toFloat(),
                    rect.bottom.toFloat()
                )
            val m = Matrix()

            rectPath.addRect(targetViewBounds, Path.Direction.CCW)
            // path is a field, so every draw adds the same rectangle again; the union of these
            // rectangles stays the same area.
            path.addPath(rectPath, m)

            canvas.drawPath(path, backgroundPaint)
            // DIFFERENCE removes the rectangle from the clip, so the next fill colours only the
            // area around it.
            canvas.clipPath(path, Region.Op.DIFFERENCE)
            canvas.drawColor(context.resources.getColor(R.color.ipsdk_color_inline_overlay))
        }
    }


}
