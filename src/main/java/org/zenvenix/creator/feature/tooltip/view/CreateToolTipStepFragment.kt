/*
 * Edits one tooltip step over a captured screen and then posts it. onViewCreated reads the
 * arguments and picks the saved tip settings or new defaults. It shows the capture from
 * CaptureStore, or loads the step's image, and setupOverlayHighlight then places a bare view over
 * the captured element. Every option sheet and the message dialog write into tipInfo or the
 * position fields and then call redraw. Saving uploads two images, the raw capture and the
 * composed screen, and onImageUploaded posts the step only after both answers arrive, with
 * buildSmartTipJson as its settings; success or a confirmed discard closes the editor through
 * finishEditing.
 */
package org.zenvenix.creator.feature.tooltip.view

import GarroNia.OPEN_BRACE.ActivityHolder
import GarroNia.OPEN_BRACE.AppUtil
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.CaptureStore
import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.EventTracker
import GarroNia.OPEN_BRACE.StepImageUploadCallback
import GarroNia.OPEN_BRACE.StepPostCallback
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.zenvenix.creator.R
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.feature.postStep.StepDataRepository
import org.zenvenix.creator.feature.tooltip.view.adapter.ICSDKSmartTipTitlePositionAdapter
import org.zenvenix.creator.feature.tooltip.view.service.ICSDKChangeColorBottomSheet
import org.zenvenix.creator.feature.uploadImage.UploadImageRepository
import org.zenvenix.creator.restapi.model.Base64ImageRequest
import org.zenvenix.creator.restapi.model.ICSDKSmartTipInfo
import org.zenvenix.creator.restapi.model.StepImageUploadData
import org.zenvenix.creator.restapi.model.StepPostApiResponse
import org.zenvenix.creator.restapi.model.StepPostBody
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil
import org.zenvenix.creator.util.ProgressDialogUtil
import org.zenvenix.creator.util.popuptooltip.SmartTipView

/**
 * Editor of a smart tip ("guidance": an icon beside the element with a message) or a disabled
 * element ("disableElement": a coloured tape over the element, with an optional message on tap),
 * drawn over the captured screen.
 */
class CreateToolTipStepFragment : BaseFragment(), StepPostCallback, StepImageUploadCallback {

    /**
     * Set to the hosting activity in onViewCreated; showTitleDialog and showSmartTipView return
     * early while it is null.
     */
    var mContext: Context? = null
    var mView: View? = null
    var mTvStepTitle: AppCompatTextView? = null
    var mTvStepDescription: AppCompatTextView? = null
    /**
     * Shown when a save starts, and dismissed by onSuccess or onError.
     */
    var mProgressDialog: Dialog? = null
    /**
     * Both repositories answer through this fragment: uploads call onImageUploaded or
     * onImageUploadError, and step posts call onSuccess or onError. onDestroyView unsubscribes
     * them.
     */
    var imageUploadRepository: UploadImageRepository? = null
    var stepDataRepository: StepDataRepository? = null
    /**
     * The captured element's bounds and, for an existing tip, its saved smartTipInfo;
     * buildSmartTipJson writes the edited settings back into it before serialising.
     */
    var eventData: EventData? = null
    /**
     * The step being edited; a non-null step_id makes a save an update rather than a new step.
     */
    var tourStep: TourSteps? = null
    /**
     * The bare view over the element, set by setupOverlayHighlight; redraw does nothing and
     * enabledPositions allows every side until it exists.
     */
    var targetView: View? = null
    var icDuctTapeTitleInfo: View? = null

    /** The message the tip shows. */
    var title: String = ""
    /**
     * Side of the element the icon is drawn on (left, right, top or bottom); setupOverlayHighlight
     * changes it when the stored side has no room.
     */
    var iconPosition: String = "right"
    /**
     * Where the message sits around its anchor; the setter is private, so from outside only
     * setTitlePosition changes it.
     */
    var titlePosition: String = "bottom"
        private set

    /**
     * Kept as text; the post body parses it and sends 0 when it is not a number.
     */
    private var tourId: String = "0"
    private var tourTitle: String? = null
    /**
     * The step's own title, separate from the tip's message in title; saving refuses an empty one.
     */
    private var stepTitle: String = ""
    /**
     * Working copy of the settings: the sheets write into it directly, while the positions and the
     * message are copied in only by buildSmartTipJson.
     */
    private var tipInfo = ICSDKSmartTipInfo()
    /**
     * The raw capture: it is shown in the image view and uploaded as the step image, unlike the
     * composed screen.
     */
    private var currentBitmap: Bitmap? = null
    /**
     * Answers of the two uploads of one save; the post waits until this holds two.
     */
    private val imageUploads = ArrayList<StepImageUploadData>()

    /**
     * Read from tipInfo.type on every use, so it follows the type chosen in onViewCreated.
     */
    private val isDisableElement get() = tipInfo.type == "disableElement"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.icsdk_create_tooltip_step_fragment, container, false)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mContext = requireActivity()
        mProgressDialog = ProgressDialogUtil.getProgressDialog(requireActivity())
        imageUploadRepository = UploadImageRepository(requireContext()).also { it.setUploadImageResponseInterface(this) }
        stepDataRepository = StepDataRepository(requireContext()).also { it.setResponseListener(this) }
        arguments?.let {
            // Keys match those written by newInstance; a missing tour id becomes "0".
            tourId = it.getString("tour_id") ?: "0"
            tourTitle = it.getString("tour_title")
            eventData = it.getSerializable("event_data") as EventData?
            tourStep = it.getSerializable("step_data") as TourSteps? ?: tourStep
            val info = eventData?.smartTipInfo
            // An existing tip keeps its saved settings. Otherwise a new guidance tip, or a
            // disabled element when step_type says so, starts with a default icon on the right,
            // the message below and black tape.
            tipInfo = info ?: ICSDKSmartTipInfo(
                type = if (it.getString("step_type") == "disableElement") "disableElement" else "guidance",
                smartTipIcon = "ic_smarttip_1", smartTipIconPosition = "right",
                smartTipDisplayOn = "on_screen_load", smartTipTitlePosition = "bottom",
                disableElement = "#000000"
            )
        }
        // The message lives in a different field per type: ductTapeDescription for a tape,
        // guidanceMessage for guidance.
        title = (if (isDisableElement) tipInfo.ductTapeDescription else tipInfo.guidanceMessage) ?: ""
        // An empty stored side keeps the default right; a null title position keeps bottom.
        iconPosition = tipInfo.smartTipIconPosition.ifEmpty { iconPosition }
        titlePosition = tipInfo.smartTipTitlePosition ?: titlePosition
        stepTitle = tourStep?.step_title ?: ""
        setupOptions(view)

        // A fresh capture is taken once and the store is emptied, so the same capture is not
        // picked up a second time. Without one, an existing step's image is loaded from its URL
        // with the user's CDN signature appended.
        val captured = CaptureStore.getInstance()?.getBitmap()
        if (captured != null) {
            CaptureStore.getInstance()?.setBitmap(null)
            showCapturedBitmap(captured)
        } else {
            tourStep?.image_url?.let { url ->
                mContext?.let { ctx ->
                    GarroNia.OPEN_BRACE.ImageLoader.loadBitmap(ctx, url + AppSessionManager(ctx).user?.cdnSignature,
                        object : GarroNia.OPEN_BRACE.ImageLoader.ImageLoadCallback {
                            override fun onBitmapLoaded(bitmap: Bitmap) = showCapturedBitmap(bitmap)
                        })
                }
            }
        }
    }

    private fun showCapturedBitmap(bitmap: Bitmap) {
        currentBitmap = bitmap
        // The drawing is queued on the main thread, whichever thread delivered the bitmap.
        Handler(Looper.getMainLooper()).post(BitmapTask(this, bitmap))
    }

    /**
     * Shows the options that fit the type and wires each one to a sheet. The sheet's choice is
     * written to tipInfo or a position field and followed by redraw.
     */
    private fun setupOptions(view: View) {
        val guidanceOnly = listOf(R.id.tv_tooltipStep_icon, R.id.tv_tooltipStep_iconPosition, R.id.tv_tooltipStep_titlePosition)
        val tapeOnly = listOf(R.id.tv_tooltipStep_colour, R.id.tv_tooltipStep_opacity)
        // Icon, icon side and message side apply only to guidance; colour and opacity apply only
        // to a disabled element.
        guidanceOnly.forEach { view.findViewById<View>(it).visibility = if (isDisableElement) View.GONE else View.VISIBLE }
        tapeOnly.forEach { view.findViewById<View>(it).visibility = if (isDisableElement) View.VISIBLE else View.GONE }
        view.findViewById<View>(R.id.tv_tooltipStep_message).setOnClickListener { showTitleDialog() }
        view.findViewById<View>(R.id.tv_tooltipStep_save).setOnClickListener { onSaveClicked() }
        view.findViewById<View>(R.id.tv_tooltipStep_icon).setOnClickListener {
            ICSDKChangeIconBottomSheet.newInstance(tipInfo.smartTipIcon).also { sheet ->
                sheet.setListener(object : ICSDKChangeIconBottomSheet.IconChangeListener {
                    override fun onIconSelected(selectedIcon: String) {
                        tipInfo.smartTipIcon = selectedIcon
                        redraw()
                    }

                    override fun onDismissed() {}
                })
            }.show(childFragmentManager, "icon")
        }
        view.findViewById<View>(R.id.tv_tooltipStep_iconPosition).setOnClickListener {
            // Only the sides where the icon fits are offered here, while the message-position
            // sheet gets all four.
            ICSDKChangeIconPositionBottomSheet.newInstance(iconPosition).also { sheet ->
                sheet.setListener(object : ICSDKChangeIconPositionBottomSheet.PositionChangeListener {
                    override fun onPositionSelected(selectedIconPosition: String) {
                        iconPosition = selectedIconPosition
                        redraw()
                    }

                    override fun onDismissed() {}
                }, enabledPositions())
            }.show(childFragmentManager, "icon_position")
        }
        view.findViewById<View>(R.id.tv_tooltipStep_titlePosition).setOnClickListener {
            ICSDKChangeTitlePositionBottomSheet.newInstance(titlePosition).also { sheet ->
                sheet.configure(object : ICSDKChangeTitlePositionBottomSheet.OnTitlePositionSelectedListener {
                    override fun onTitlePositionSelected(selectedTitlePosition: String) {
                        setTitlePosition(selectedTitlePosition)
                        redraw()
                    }

                    override fun onDismissed() {}
                }, allPositions())
            }.show(childFragmentManager, "title_position")
        }
        view.findViewById<View>(R.id.tv_tooltipStep_colour).setOnClickListener {
            // An empty colour opens the sheet on black; the pick is stored back as hex text.
            val colour = Color.parseColor(tipInfo.disableElement.ifEmpty { "#000000" })
            ICSDKChangeColorBottomSheet.newInstance(colour).also { sheet ->
                sheet.setup(colour, object : ICSDKChangeColorBottomSheet.ColorChangeListener {
                    override fun onColorSelected(color: Int) {
                        tipInfo.disableElement = CommonUtil.toHexColor(color)
                        redraw()
                    }

                    override fun onDismissed() {}
                })
            }.show(childFragmentManager, "colour")
        }
        view.findViewById<View>(R.id.tv_tooltipStep_opacity).setOnClickListener {
            ICSDKBottomSheetOpacity.newInstance(tipInfo.ductTapeOpacity).also { sheet ->
                sheet.configure(tipInfo.ductTapeOpacity, object : ICSDKBottomSheetOpacity.OpacityChangeListener {
                    override fun onOpacitySelected(opacity: Int) {
                        tipInfo.ductTapeOpacity = opacity
                        redraw()
                    }

                    override fun onDismissed() {}
                })
            }.show(childFragmentManager, "opacity")
        }
    }

    /**
     * Every side allowed; used for message placement and whenever no element has been placed yet.
     */
    private fun allPositions() = hashMapOf("left" to true, "right" to true, "top" to true, "bottom" to true)

    /** A side is offered when the icon fits between the element and the screen's edge. */
    private fun enabledPositions(): HashMap<String, Boolean> {
        // Nothing can be measured before the overlay exists, so every side is allowed.
        val target = targetView ?: return allPositions()
        val container = requireView().findViewById<View>(R.id.rl_fullimage)
        // With the 40 dp icon at density 2 the icon needs 80 px. An element at x 50 leaves no room
        // on the left, and one ending 100 px before the container's right edge leaves room on the
        // right.
        val icon = CommonUtil.dpToPx(requireContext(), ICON_SIZE_DP)
        return hashMapOf(
            "left" to (target.x >= icon), "top" to (target.y >= icon),
            "right" to (container.width - target.x - target.width >= icon),
            "bottom" to (container.height - target.y - target.height >= icon)
        )
    }

    /**
     * Decodes the file at path only when no capture is held.
     */
    fun showBitmap(path: String) {
        requireView().findViewById<AppCompatImageView>(R.id.iv_tooltipStep_image)
            .setImageBitmap(currentBitmap ?: android.graphics.BitmapFactory.decodeFile(path))
    }

    /** Places a view over the element, scaled from the captured screen to the shown image. */
    fun setupOverlayHighlight(bitmap: Bitmap, eventData: EventData) {
        val image = requireView().findViewById<View>(R.id.iv_tooltipStep_image)
        // Measured after layout, so the image view has its final size.
        image.post {
            // A 1080x2160 capture shown at 540x1080 gives sx = sy = 0.5, so an element from left
            // 200 to right 600 becomes a 200 px wide view at x 100.
            val sx = image.width.toFloat() / bitmap.width
            val sy = image.height.toFloat() / bitmap.height
            val target = View(mContext)
            target.layoutParams = RelativeLayout.LayoutParams(
                ((eventData.right - eventData.left) * sx).toInt(), ((eventData.bottom - eventData.top) * sy).toInt())
            target.x = eventData.left * sx
            target.y = eventData.top * sy
            requireView().findViewById<RelativeLayout>(R.id.rl_fullimage).addView(target)
            targetView = target
            // After the target's layout, so the icon is placed by its size, on a side where it fits.
            target.post {
                val fits = enabledPositions()
                if (fits[iconPosition] != true)
                    // A stored side without room is replaced by the first side that fits, in the
                    // order right, bottom, left, top; if none fits, the side stays.
                    iconPosition = listOf("right", "bottom", "left", "top").firstOrNull { fits[it] == true } ?: iconPosition
                redraw()
                // A tip without a message opens the message dialog straight away.
                if (title.isEmpty()) showTitleDialog()
            }
        }
    }

    /** Redraws the tape or the icon and the message preview from the current settings. */
    private fun redraw() {
        // Nothing to draw until setupOverlayHighlight has placed the element's view.
        val target = targetView ?: return
        val container = requireView().findViewById<RelativeLayout>(R.id.rl_fullimage)
        // The previous icon is removed first, so repeated redraws never stack icons.
        container.findViewWithTag<View>(ICON_TAG)?.let { container.removeView(it) }
        if (isDisableElement) {
            target.setBackgroundColor(Color.parseColor(tipInfo.disableElement.ifEmpty { "#000000" }))
            // Opacity is in tenths: the default 10 gives a solid tape, and 4 gives alpha 0.4.
            target.alpha = tipInfo.ductTapeOpacity / 10f
        } else {
            // Switching to guidance clears any tape colour.
            target.background = null
            val size = CommonUtil.dpToPx(requireContext(), ICON_SIZE_DP)
            val icon = ImageView(mContext)
            icon.tag = ICON_TAG
            icon.setImageResource(CommonUtil.getDrawableId(requireContext(), tipInfo.smartTipIcon))
            icon.layoutParams = RelativeLayout.LayoutParams(size, size)
            // Left and right put the icon against that side, vertically centred; top and bottom
            // centre it horizontally. For an element at x 100, width 200, with an 80 px icon, top
            // gives x 160 and y the element's top minus 80.
            icon.x = when (iconPosition) {
                "left" -> target.x - size
                "right" -> target.x + target.width
                else -> target.x + target.width / 2f - size / 2f
            }
            icon.y = when (iconPosition) {
                "top" -> target.y - size
                "bottom" -> target.y + target.height
                else -> target.y + target.height / 2f - size / 2f
            }
            container.addView(icon)
        }
        // With no message, the preview tooltip is removed instead of shown empty.
        if (title.isNotEmpty()) showSmartTipView(mContext, target, false, iconPosition, titlePosition)
        else container.findViewWithTag<View>(Constants.tooltipTag)?.let { container.removeView(it) }
    }

    /** Shows the message next to the icon (guidance) or the element (disabled element). */
    fun showSmartTipView(context: Context?, anchor: View?, autoHide: Boolean, iconPosition: String, titlePosition: String) {
        if (context == null || anchor == null) return
        val container = requireView().findViewById<RelativeLayout>(R.id.rl_fullimage)
        // Only one preview tooltip exists at a time: the last one, found by its tag, is removed
        // first.
        container.findViewWithTag<View>(Constants.tooltipTag)?.let { container.removeView(it) }
        // A disabled element's message points at the element; a guidance message points at the
        // icon, or at the element if no icon is drawn.
        val tipAnchor = if (isDisableElement) anchor else container.findViewWithTag<View>(ICON_TAG) ?: anchor
        val content = LayoutInflater.from(context).inflate(R.layout.icsdk_smart_tip_view, null)
        mTvStepTitle = content.findViewById(R.id.tvSmartTipTitle)
        mTvStepTitle?.text = title
        // left, top, right and bottom map to 0 to 3. An unknown value gives -1, which is raised to
        // 0, so it falls back to left.
        val placement = listOf("left", "top", "right", "bottom").indexOf(titlePosition).coerceAtLeast(0)
        // The returned view is tagged so that this method and redraw can find and remove it.
        SmartTipView.Builder(context).setAnchorView(tipAnchor, placement).setContentView(content)
            .setParentView(container).setAutoHide(autoHide).setClickToHide(false).setCornerRadius(10)
            .setShadowEnabled(true).setOverlayEnabled(false).setArrowEnabled(true)
            .setTipConfig(SmartTipView.TipConfig(35, 30, Color.WHITE)).show()?.tag = Constants.tooltipTag
    }

    /**
     * Dialog for the step title, the message and its position; for a disabled element, a checkbox
     * decides whether a message is shown on tap.
     */
    private fun showTitleDialog() {
        val context = mContext ?: return
        val view = layoutInflater.inflate(R.layout.icsdk_smart_tip_title_dialog, null)
        val dialog = AlertDialog.Builder(context, R.style.IPSDKAlertDialogTheme).setView(view).setCancelable(false).create()
        val etStepTitle = view.findViewById<AppCompatEditText>(R.id.etStepTitle)
        val etTitle = view.findViewById<AppCompatEditText>(R.id.etTitle)
        val tvTitleCount = view.findViewById<AppCompatTextView>(R.id.tvTitleCount)
        val checkBox = view.findViewById<AppCompatCheckBox>(R.id.rbTapOnDuctTape)
        val btOk = view.findViewById<AppCompatTextView>(R.id.btOk)
        val rvPosition = view.findViewById<RecyclerView>(R.id.rvPosition)
        val label = view.findViewById<View>(R.id.tvAlertMessageTitle)
        icDuctTapeTitleInfo = view.findViewById(R.id.icDuctTapeTitleInfo)
        icDuctTapeTitleInfo?.visibility = if (isDisableElement) View.VISIBLE else View.GONE
        icDuctTapeTitleInfo?.setOnClickListener(DuctTapeTitleInfoClickListener(this, view))

        etStepTitle.setText(stepTitle)
        etTitle.setText(title)
        // The counter shows the current length against the limit; a 12-letter message shows 12
        // over the limit.
        tvTitleCount.text = "${title.length}/${Constants.maxDescriptionLength}"
        val adapter = ICSDKSmartTipTitlePositionAdapter(context, TitlePositionListener(this), titlePosition,
            allPositions(), isFromDuctTape = isDisableElement)
        rvPosition.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        rvPosition.adapter = adapter
        etTitle.addTextChangedListener(TitleTextWatcher(this, tvTitleCount, etTitle, btOk, checkBox))
        checkBox.setOnCheckedChangeListener(TitleCheckChangeListener(this, etTitle, tvTitleCount,
            view.findViewById(R.id.viewEtTitle), label, rvPosition, adapter, btOk, checkBox))
        // A guidance tip always has a message; a disabled element shows one only when asked to.
        checkBox.visibility = if (isDisableElement) View.VISIBLE else View.GONE
        // For guidance the hidden box is always checked, so a message is required; for a tape it
        // mirrors showDuctTapeOnClick.
        checkBox.isChecked = !isDisableElement || tipInfo.showDuctTapeOnClick
        // The message fields, the position list and the OK state start out matching the box.
        toggleFieldVisibility(etTitle, tvTitleCount, view.findViewById(R.id.viewEtTitle), label, checkBox.isChecked)
        adapter.setEnabledAndNotify(checkBox.isChecked)
        updateSaveButtonState(btOk, checkBox, title)

        btOk.setOnClickListener(DuctTapeTitleSaveClickListener(this, etStepTitle, checkBox, etTitle, dialog))
        view.findViewById<View>(R.id.btCancel).setOnClickListener(
            if (isDisableElement) DuctTapeDismissClickListener(dialog) else StepTitleDismissClickListener(dialog))
        dialog.show()
    }

    /**
     * Shows or hides the message field, its counter, underline and label together.
     */
    fun toggleFieldVisibility(etTitle: AppCompatEditText, tvTitleCount: AppCompatTextView, line: View, label: View, visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        etTitle.visibility = visibility
        tvTitleCount.visibility = visibility
        line.visibility = visibility
        label.visibility = visibility
    }

    /** OK is possible without a message only when no message is asked for. */
    fun updateSaveButtonState(btOk: AppCompatTextView, checkBox: AppCompatCheckBox, text: String) {
        // A blank message such as spaces counts as empty, so with the box checked OK stays
        // disabled and is drawn at 40% opacity.
        val enabled = !checkBox.isChecked || text.trim().isNotEmpty()
        btOk.isEnabled = enabled
        btOk.alpha = if (enabled) 1f else 0.4f
    }

    fun setTitlePosition(position: String) {
        titlePosition = position
    }

    /**
     * Sets the step's own title, which saving checks and posts as step_title.
     */
    fun setDuctTapeTitle(title: String) {
        stepTitle = title
    }

    fun setDuctTapeOnClick(show: Boolean) {
        tipInfo.showDuctTapeOnClick = show
    }

    /**
     * Used when no step argument is passed; onViewCreated then keeps this value.
     */
    fun setPendingStep(step: TourSteps) {
        tourStep = step
    }

    /** The step's settings: the captured element with the tip's settings. */
    fun buildSmartTipJson(): String {
        // The positions and the message are copied in only here, so the settings are complete only
        // when serialised through this method.
        tipInfo.smartTipIconPosition = iconPosition
        tipInfo.smartTipTitlePosition = titlePosition
        if (isDisableElement) tipInfo.ductTapeDescription = title else tipInfo.guidanceMessage = title
        // Without a captured element the settings are still produced, wrapped in an empty
        // EventData; otherwise eventData itself is changed.
        val data = eventData ?: EventData()
        data.smartTipInfo = tipInfo
        return Gson().toJson(data)
    }

    private fun onSaveClicked() {
        val activity = activity ?: return
        // Checks run before any upload: network, a step title and, for guidance, a message. A
        // disabled element may be saved without a message.
        if (!AppUtil.isNetworkAvailable(activity)) {
            Toast.makeText(activity, getString(R.string.no_internet_message), Toast.LENGTH_LONG).show()
            return
        }
        if (stepTitle.isEmpty() || (!isDisableElement && title.isEmpty())) {
            Toast.makeText(activity, getString(R.string.enter_valid_step_title), Toast.LENGTH_LONG).show()
            return
        }
        // The screen image is the container drawn with its overlays, while the step image is the
        // raw capture.
        val screen = ActivityHolder().captureBitmap(requireView().findViewById(R.id.rl_fullimage))
        val body = currentBitmap?.let { CommonUtil.bitmapToRequestBody(it) }
        val screenBase64 = screen?.let { CommonUtil.encodeBitmapToBase64(it) }
        // Without either image, nothing is sent and no message is shown.
        if (body == null || screenBase64 == null) return
        mProgressDialog?.show()
        // Cleared so that answers from an earlier failed save are not counted.
        imageUploads.clear()
        // Both uploads start at once, and onImageUploaded tells their answers apart by image type.
        imageUploadRepository?.uploadImage(body, Constants.stepImage)
        imageUploadRepository?.uploadBase64Image(Base64ImageRequest(screenBase64, "false", ""), Constants.screenImage)
    }

    override fun onImageUploaded(imageResponseData: StepImageUploadData) {
        imageUploads.add(imageResponseData)
        // The first answer only waits; the second one builds the post.
        if (imageUploads.size < 2) return
        val step = tourStep
        // A new step goes after the saved count, so 4 steps make it 5. An existing step keeps its
        // order, and a non-numeric order also falls back to count plus one.
        val body = StepPostBody(
            step_id = step?.step_id, tour_id = tourId.toIntOrNull() ?: 0, step_title = stepTitle,
            step_description = title, step_type = "smartTip", step_settings = buildSmartTipJson(),
            step_url = "http", step_audio = "http", step_audio_text = stepTitle,
            step_order = step?.step_order?.toIntOrNull() ?: (AppSessionManager(requireContext()).getStepCount() + 1)
        )
        // Ids are matched by image type, so the order in which answers arrive does not matter.
        for (upload in imageUploads) {
            when (upload.getImageType()) {
                Constants.stepImage -> body.step_image = upload.image_id
                Constants.screenImage -> body.step_screen = upload.image_id
            }
        }
        // A step with an id is updated through submitStepAlternate; any other step is created.
        if (step?.step_id != null) stepDataRepository?.submitStepAlternate(body) else stepDataRepository?.submitStep(body)
    }

    /**
     * An upload failure ends the save the same way a post failure does.
     */
    override fun onImageUploadError(message: String?) = onError(message)

    override fun onSuccess(response: StepPostApiResponse) {
        mProgressDialog?.dismiss()
        Toast.makeText(mContext, getString(if (tourStep?.step_id != null) R.string.step_updated_successfully
            else R.string.step_added_successfully), Toast.LENGTH_SHORT).show()
        finishEditing()
    }

    override fun onError(message: String?) {
        mProgressDialog?.dismiss()
        // Dropping partial answers lets the next save start counting from zero.
        imageUploads.clear()
        Toast.makeText(mContext, message ?: getString(R.string.some_thing_went_wrong), Toast.LENGTH_LONG).show()
    }

    /** Back: asks before the changes are dropped. */
    fun onDiscardRequested() {
        // Only the positive button closes the editor; cancel leaves it as it is.
        CommonUtil.showAlertDialog(requireActivity(), "", getString(R.string.discard_step), getString(R.string.ipsdk_ok),
            getString(R.string.ipsdk_cancel), DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) finishEditing()
            })
    }

    private fun finishEditing() {
        val activity = activity ?: return
        // Pops this editor when it is on the back stack; otherwise closes the hosting activity.
        if (activity.supportFragmentManager.backStackEntryCount > 0) activity.supportFragmentManager.popBackStack()
        else activity.finish()
        // Listeners are notified after closing, using the activity held from before.
        EventTracker.notifyStepsChanged(activity)
        EventTracker.notifyTourUpdated(activity, tourId, tourTitle)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the repositories' answers once the views are gone.
        imageUploadRepository?.unSubscribe()
        stepDataRepository?.unSubscribe()
    }

    companion object FACTORY {
        /**
         * Tag by which redraw and showSmartTipView find the icon.
         */
        private const val ICON_TAG = "smart_tip_icon"
        /**
         * Size of the icon, used both to draw it and to test which sides have room.
         */
        private const val ICON_SIZE_DP = 40

        @JvmStatic
        fun newInstance(tourId: String?, title: String?, stepType: String?, eventData: EventData?, step: TourSteps?) =
            CreateToolTipStepFragment().apply {
                arguments = Bundle().apply {
                    putString("tour_id", tourId)
                    putString("tour_title", title)
                    putString("step_type", stepType)
                    putSerializable("event_data", eventData)
                    putSerializable("step_data", step)
                }
            }
    }
}
