/*
 * Edits one image by drawing shapes on a canvas view laid over it, then saves the result as a new
 * image. Either configure or setStepData must come before onCreateView; the one used decides where
 * the image is loaded from and how the result leaves. After the image is shown, a pre-draw
 * listener records the image view's size and rescales the saved shapes from the size they were
 * saved at to this canvas. The touch handler, the opacity bar and the title dialog all write into
 * the shared stepSettings, which onDraw reads. Saving renders the whole container at the image's
 * own size. It then either hands a temporary JPEG to the listener or uploads it and updates the
 * step.
 */
package org.zenvenix.creator.feature.imageStep.view.fragment

import GarroNia.OPEN_BRACE.AppUtil
import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.ImageLoader
import GarroNia.OPEN_BRACE.StepPostCallback
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.imageStep.view.adpter.DrawOptionAdapter
import org.zenvenix.creator.feature.postStep.StepDataRepository
import org.zenvenix.creator.feature.uploadImage.UploadImageRepository
import org.zenvenix.creator.restapi.model.ShapeHolderDTO
import org.zenvenix.creator.restapi.model.StepImageUploadData
import org.zenvenix.creator.restapi.model.StepPostApiResponse
import org.zenvenix.creator.restapi.model.StepPostBody
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil
import org.zenvenix.creator.util.ProgressDialogUtil

/**
 * Draws shapes, blurred and clear (undimmed) areas and a title over one image. Opened by the
 * image-step gallery through configure, which gets the result through EditorFragmentListener,
 * or by the step list through setStepData, which saves the changed step itself. The shapes are
 * kept as ShapeHolderDTO JSON in the step's settings.
 */
class ImageEditorFragment : Fragment(), TitleFragmentDialog.TitleListener,
    ColorBottomSheetDialog.ColorSelectionListener {

    interface EditorFragmentListener {
        fun onEditCompleted(stepSetting: String?, stepTitle: String?, editedImage: String?)
    }

    /**
     * Set only by configure. onSaveClicked checks it to choose between handing back a file and
     * uploading.
     */
    private var listener: EditorFragmentListener? = null
    private var imagePath: String? = null
    private var stepTitle: String? = null
    /**
     * Set only by setStepData. It decides that the image comes from its URL and that the title is
     * positioned after the image is shown.
     */
    private var stepData: TourSteps? = null
    /**
     * Shared model, changed by touches on the canvas (shapes), by the opacity bar and by the title
     * dialog (title colour). onCreateView replaces a null value with an empty one.
     */
    private var stepSettings: ShapeHolderDTO? = null
    private var imageView: AppCompatImageView? = null
    private var mainContainer: FrameLayout? = null
    private var titleView: AppCompatTextView? = null
    private var blurContainer: View? = null
    private var opacityContainer: View? = null
    private var opacitySeekBar: SeekBar? = null
    private var shapeView: ShapeCanvasView? = null
    private var progressDialog: Dialog? = null
    private var bitmap: Bitmap? = null
    private var blurredBitmap: Bitmap? = null
    /**
     * Measured size of the image view, 0 until the first pre-draw. Saved shapes are rescaled to
     * it, and saving scales from it to the image's own size.
     */
    private var canvasWidth = 0
    private var canvasHeight = 0
    /**
     * The mode given to the next shape drawn. 2 is the rectangle option in ShapeOptionListener.
     */
    private var shapeMode = 2
    /**
     * Colour of the next shape only. Shapes already drawn keep their own colour.
     */
    private var shapeColor = Color.RED

    /**
     * For a gallery image: its title, the original image file, the shapes drawn so far (null for
     * none) and who gets the edited image.
     */
    fun configure(title: String?, imagePath: String?, settings: ShapeHolderDTO?, listener: EditorFragmentListener) {
        this.stepTitle = title
        this.imagePath = imagePath
        this.stepSettings = settings
        this.listener = listener
    }

    /** For an image step of the guide: its original image and shapes come from the step. */
    fun setStepData(step: TourSteps) {
        stepData = step
        stepTitle = step.step_title
        // A null step_settings string gives null here, which onCreateView then replaces with an
        // empty ShapeHolderDTO.
        stepSettings = Gson().fromJson<ShapeHolderDTO>(step.step_settings, ShapeHolderReadTypeToken().type)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.ipsdk_fragment_image_editor, container, false)
        if (stepSettings == null) stepSettings = ShapeHolderDTO()
        imageView = view.findViewById(R.id.iv_imageEditor_image)
        mainContainer = view.findViewById(R.id.fl_imageEditor_main)
        titleView = view.findViewById(R.id.tv_imageEditor_title)
        blurContainer = view.findViewById(R.id.ll_imageEditor_blur)
        opacityContainer = view.findViewById(R.id.ll_imageEditor_opacity)
        opacitySeekBar = view.findViewById(R.id.sb_imageEditor_opacity)
        shapeView = ShapeCanvasView(this)
        // Inserted at child position 1 of the container. FrameLayout draws its children in order,
        // so the canvas draws after the first child and before any later ones.
        mainContainer!!.addView(shapeView, 1, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Set before the listener is attached, so the starting value does not schedule a refresh.
        opacitySeekBar!!.progress = stepSettings!!.opacity
        opacitySeekBar!!.setOnSeekBarChangeListener(opacitySeekListener)
        showTitle(stepTitle, stepSettings!!.titleTextColor.color)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ipsdk_ic_back_arrow)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        view.findViewById<View>(R.id.tv_toolbar_save).setOnClickListener { onSaveClicked() }

        val optionAdapter = DrawOptionAdapter(requireContext())
        optionAdapter.setOptionListener(ShapeOptionListener(this))
        val optionList = view.findViewById<RecyclerView>(R.id.rv_imageEditor_options)
        optionList.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        optionList.adapter = optionAdapter

        val step = stepData
        if (step != null) {
            val signature = AppSessionManager(requireContext()).user.cdnSignature
            // The session's CDN signature is appended to the step's image URL. The image is shown
            // only once the loader calls back.
            ImageLoader.loadBitmap(requireContext(), step.image_url + signature, object : ImageLoader.ImageLoadCallback {
                override fun onBitmapLoaded(bitmap: Bitmap) {
                    showBitmap(bitmap)
                }
            })
        } else {
            // If the file cannot be decoded nothing is shown and bitmap stays null, so
            // onSaveClicked returns without doing anything.
            BitmapFactory.decodeFile(imagePath)?.let { showBitmap(it) }
        }
        return view
    }

    private fun showBitmap(loaded: Bitmap) {
        bitmap = loaded
        // A tiny copy drawn back at full size gives the blurred version of the image.
        blurredBitmap = Bitmap.createScaledBitmap(loaded, maxOf(1, loaded.width / 16), maxOf(1, loaded.height / 16), true)
        imageView!!.setImageBitmap(loaded)
        // Measuring waits until the image view is about to draw, when its measured size reflects
        // the new image.
        imageView!!.viewTreeObserver.addOnPreDrawListener(MeasureOnPreDrawListener(this))
        // Posted so it runs after layout, when the container and title heights are known.
        if (stepData != null) mainContainer!!.post(BottomPositionRunnable(this))
    }

    private fun showTitle(title: String?, color: Int) {
        titleView!!.text = title
        titleView!!.setTextColor(color)
        // A null or empty title hides the view, so it takes no space.
        titleView!!.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun hideOptionPanels() {
        blurContainer!!.visibility = View.GONE
        opacityContainer!!.visibility = View.GONE
        // Also closes the colour picker if it is open in the child back stack.
        if (childFragmentManager.backStackEntryCount > 0) childFragmentManager.popBackStack()
    }

    private fun setShapeMode(mode: Int) {
        shapeMode = mode
    }

    private fun showTitleDialog() {
        val dialog = TitleFragmentDialog()
        dialog.configure(stepTitle ?: "", stepSettings!!.titleTextColor.color, this)
        dialog.show(childFragmentManager, "TitleFragmentDialog")
    }

    override fun onTitleConfirmed(title: String?, color: Int) {
        stepTitle = title
        stepSettings!!.titleTextColor.color = color
        showTitle(title, color)
    }

    /** The colour picker opens below the image; the colour is used for the next shapes. */
    private fun showColorPicker() {
        val picker = ColorBottomSheetDialog()
        // The colour passed as the picker's background colour is the resource id R.color.black,
        // not a resolved colour. The swatches come from the title colour array.
        picker.configure(shapeColor, R.color.black, resources.getIntArray(R.array.image_step_title_color_array), this)
        // The picker goes into the colour container and onto the child back stack, so
        // hideOptionPanels and onBackPressed can pop it.
        childFragmentManager.beginTransaction()
            .replace(R.id.fl_imageEditor_color, picker, "ColorBottomSheetDialog")
            .addToBackStack(null)
            .commit()
    }

    /**
     * The picker stays open after a pick. Only shapes started after this use the new colour.
     */
    override fun onColorSelected(color: Int) {
        shapeColor = color
    }

    /** Converts a saved x or width to the current canvas. */
    private fun rescaleX(value: Float, savedWidth: Int): Float =
        if (savedWidth > 0) value * canvasWidth / savedWidth else value

    private fun rescaleY(value: Float, savedHeight: Int): Float =
        if (savedHeight > 0) value * canvasHeight / savedHeight else value

    /**
     * rescaleWidth, rescaleHeightValue and rescaleHeight only forward to rescaleX or rescaleY, so
     * widths and heights scale by the same ratio as positions.
     */
    private fun rescaleWidth(value: Float, savedWidth: Int): Float = rescaleX(value, savedWidth)

    private fun rescaleHeightValue(value: Float, savedHeight: Int): Float = rescaleY(value, savedHeight)

    private fun rescaleHeight(value: Float, savedHeight: Int): Float = rescaleY(value, savedHeight)

    private fun restoreSettings(settings: ShapeHolderDTO) {
        // Setting the progress can fire the opacity listener, which schedules a refresh. The
        // invalidate redraws the shapes that were just rescaled.
        opacitySeekBar!!.progress = settings.opacity
        shapeView!!.invalidate()
    }

    private fun refreshCanvas() {
        // Returns without changing anything if the seek bar is gone. Otherwise its progress
        // becomes the opacity that onDraw uses as the alpha of the dimming.
        stepSettings?.opacity = opacitySeekBar?.progress ?: return
        shapeView?.invalidate()
    }

    /** A pick in the colour list closes first; otherwise the user is asked before leaving. */
    fun onBackPressed() {
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            return
        }
        CommonUtil.showConfirmDialog(
            requireContext(), getString(R.string.discard_edited_image),
            getString(R.string.discard), getString(R.string.ipsdk_cancel)
        ) { _: DialogInterface?, which: Int ->
            if (which == DialogInterface.BUTTON_POSITIVE) close()
        }
    }

    private fun close() {
        // Pops the activity's back stack on every exit path: discard, gallery save and successful
        // step update.
        requireActivity().supportFragmentManager.popBackStack()
    }

    /**
     * Draws the image with its shapes and title at the image's own size into a new file. The
     * gallery gets the file; a step of the guide is updated with it here.
     */
    private fun onSaveClicked() {
        val original = bitmap ?: return
        val settings = stepSettings!!
        // Stores the current canvas size with the shapes, so a later opening rescales them from
        // this size.
        settings.canvas_width = canvasWidth
        settings.canvas_height = canvasHeight
        val edited = Bitmap.createBitmap(original.width, original.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(edited)
        if (canvasWidth > 0 && canvasHeight > 0) {
            // For a 2000×1500 image shown on a 1000×750 canvas the scale is 2×2, so the container,
            // drawn at canvas size, fills the image. If the canvas was never measured, no scale is
            // applied.
            canvas.scale(original.width / canvasWidth.toFloat(), original.height / canvasHeight.toFloat())
        }
        // Draws the container with all its children, so the image, shapes, dimming, blur and title
        // are all flattened into the result.
        mainContainer!!.draw(canvas)
        val setting = Gson().toJson(settings, ShapeHolderWriteTypeToken().type)
        val editorListener = listener
        if (editorListener != null) {
            // Written to the cache directory as a JPEG at quality 100. The caller gets the file
            // path and the shapes JSON, and the editor closes at once.
            val file = File.createTempFile("edited_", ".jpg", requireContext().cacheDir)
            file.outputStream().use { edited.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            editorListener.onEditCompleted(setting, stepTitle, file.path)
            close()
        } else {
            uploadEditedImage(setting, edited)
        }
    }

    /**
     * The edited image becomes the step's screen image; its original image stays.
     */
    private fun uploadEditedImage(setting: String, edited: Bitmap) {
        // Checked before anything is shown, so when offline only an alert appears and nothing is
        // uploaded.
        if (!AppUtil.isConnected(requireContext())) {
            CommonUtil.showOkAlert(requireContext(), getString(R.string.no_internet_message))
            return
        }
        // If the bitmap cannot be turned into a request body, this returns before the progress
        // dialog is created.
        val body = CommonUtil.bitmapToRequestBody(edited) ?: return
        progressDialog = ProgressDialogUtil.createProgressDialog(requireContext())
        progressDialog!!.show()
        val repository = UploadImageRepository(requireContext())
        repository.setUploadImageResponseInterface(object : GarroNia.OPEN_BRACE.StepImageUploadCallback {
            override fun onImageUploaded(imageResponseData: StepImageUploadData) {
                // The step update needs the uploaded image's id, so it is chained here. The
                // progress dialog stays up until updateStep's callbacks or showError dismiss it.
                updateStep(setting, imageResponseData.image_id)
            }

            override fun onImageUploadError(message: String?) {
                showError(message)
            }
        })
        repository.uploadImage(body, Constants.stepImage)
    }

    private fun updateStep(setting: String, screenId: Int) {
        // Reached only from the upload path, which runs when no gallery listener was given.
        val step = stepData!!
        val body = StepPostBody()
        body.tour_id = step.tour_id.toInt()
        body.step_id = step.step_id
        body.step_title = stepTitle
        body.step_description = step.step_description ?: ""
        body.step_type = "image"
        body.step_settings = setting
        // step_image keeps the step's existing image id, while step_screen takes the id of the
        // image just uploaded.
        body.step_image = step.step_image.toInt()
        body.step_screen = screenId
        body.step_url = "http"
        body.step_audio = "http"
        body.step_audio_text = stepTitle
        body.setStep_video_id(0)
        // A step without an order throws here.
        body.step_order = step.step_order!!.toInt()
        val repository = StepDataRepository(requireContext())
        repository.setResponseListener(object : StepPostCallback {
            override fun onSuccess(stepPostApiResponse: StepPostApiResponse) {
                progressDialog?.dismiss()
                Toast.makeText(context, getString(R.string.step_updated_successfully), Toast.LENGTH_SHORT).show()
                close()
            }

            override fun onError(msg: String?) {
                showError(msg)
            }
        })
        repository.submitStepAlternate(body)
    }

    private fun showError(message: String?) {
        progressDialog?.dismiss()
        // Falls back to a generic message when none is given.
        Toast.makeText(context, message ?: getString(R.string.some_thing_went_wrong), Toast.LENGTH_LONG).show()
    }

    /**
     * Draws the shapes over the image and lets the finger draw a new one in the current mode,
     * from the point touched to the point released.
     */
    class ShapeCanvasView(private val outer: ImageEditorFragment) : View(outer.requireContext()) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
        private var drawing: ShapeHolderDTO.ShapeHolder? = null

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val shapes = outer.stepSettings!!.shapeHolders
            // Clamped so shapes never extend past the canvas.
            val x = event.x.coerceIn(0f, width.toFloat())
            val y = event.y.coerceIn(0f, height.toFloat())
            when (event.actionMasked) {
                // Added to the list on touch down, so the shape is drawn live while the finger
                // moves.
                MotionEvent.ACTION_DOWN -> drawing = ShapeHolderDTO.ShapeHolder().apply {
                    shapeMode = outer.shapeMode
                    color = outer.shapeColor
                    left = x
                    top = y
                    right = x
                    bottom = y
                    shapes.add(this)
                }
                MotionEvent.ACTION_MOVE -> drawing?.apply {
                    right = x
                    bottom = y
                }
                // For a drag from (200,150) to (80,60), the shape becomes left 80, top 60, right
                // 200, bottom 150, width 120, height 90. It is removed only when both sides are
                // under 10, so a 5×50 stroke stays.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> drawing?.apply {
                    val rect = bounds(this)
                    left = rect.left
                    top = rect.top
                    right = rect.right
                    bottom = rect.bottom
                    width = rect.width()
                    height = rect.height()
                    // A tap without a drag leaves no shape.
                    if (width < 10 && height < 10) shapes.remove(this)
                    drawing = null
                }
            }
            // Returning true keeps the MOVE and UP events of the gesture coming to this view.
            invalidate()
            return true
        }

        override fun onDraw(canvas: Canvas) {
            val settings = outer.stepSettings ?: return
            // Shapes in mode 7 are the clear areas. The even-odd path covers the whole view plus
            // each area, so inside one area the count is 2 and it stays undimmed. Where three
            // rectangles overlap, the count is odd and the area is dimmed again.
            val clearAreas = settings.shapeHolders.filter { it.shapeMode == 7 }
            if (clearAreas.isNotEmpty()) {
                val dimmed = Path()
                dimmed.fillType = Path.FillType.EVEN_ODD
                dimmed.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
                clearAreas.forEach { dimmed.addRect(bounds(it), Path.Direction.CW) }
                paint.style = Paint.Style.FILL
                paint.color = Color.argb(settings.opacity, 0, 0, 0)
                canvas.drawPath(dimmed, paint)
            }
            // Modes 2, 3 and 4 draw 6-pixel outlines. Mode 5 fills its area with the blurred copy
            // stretched over the whole view, so the blur lines up with the image beneath. Mode 7
            // draws nothing here because it only cuts the dimming.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 6f
            for (shape in settings.shapeHolders) {
                val rect = bounds(shape)
                paint.color = shape.color
                when (shape.shapeMode) {
                    2 -> canvas.drawRect(rect, paint)
                    3 -> canvas.drawOval(rect, paint)
                    4 -> canvas.drawRoundRect(rect, 24f, 24f, paint)
                    5 -> outer.blurredBitmap?.let {
                        canvas.save()
                        canvas.clipRect(rect)
                        canvas.drawBitmap(it, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), bitmapPaint)
                        canvas.restore()
                    }
                }
            }
        }

        /**
         * Orders the corners, so a shape dragged up or to the left still gives a valid rectangle,
         * both during the drag and when stored.
         */
        private fun bounds(shape: ShapeHolderDTO.ShapeHolder) = RectF(
            minOf(shape.left, shape.right), minOf(shape.top, shape.bottom),
            maxOf(shape.left, shape.right), maxOf(shape.top, shape.bottom)
        )
    }

    class ShapeOptionListener(private val outer: ImageEditorFragment) :
        DrawOptionAdapter.OnDrawOptionSelectedListener {
        /**
         * option is the drawable id of the tapped item. Every option except the title closes the
         * blur and opacity panels and the colour picker first. Blur and opacity then show their
         * own panel, and colour opens a new picker.
         */
        override fun onOptionSelected(option: Int) {

            if (option != R.drawable.ic_ipsdk_title) {
                outer.hideOptionPanels()
            }

            if (option == R.drawable.ic_ipsdk_rectangle) {
                outer.setShapeMode(2)
            } else if (option == R.drawable.ic_ipsdk_circle) {
                outer.setShapeMode(3)
            } else if (option == R.drawable.ic_ipsdk_rounded_rectangle) {
                outer.setShapeMode(4)
            } else if (option == R.drawable.ic_ipsdk_blur) {
                outer.setShapeMode(5)
                outer.blurContainer!!.visibility = View.VISIBLE
            } else if (option == R.drawable.ic_ipsdk_opacity) {
                outer.setShapeMode(7)
                outer.opacityContainer!!.visibility = View.VISIBLE
            } else if (option == R.drawable.ic_ipsdk_title) {
                outer.showTitleDialog()
            } else if (option == R.drawable.ic_ipsdk_color_png) {
                outer.showColorPicker()
            }
        }
    }

    /**
     * Type tokens give Gson the ShapeHolderDTO type for reading step settings and writing the
     * saved settings.
     */
    class ShapeHolderReadTypeToken : TypeToken<ShapeHolderDTO>()

    class ShapeHolderWriteTypeToken : TypeToken<ShapeHolderDTO>()

    class ShapeHolderTypeTokenC : TypeToken<ShapeHolderDTO>()

    class BottomPositionRunnable(private val outer: ImageEditorFragment) : Runnable {
        override fun run() {
            // The title is moved to the bottom edge of the container when the step title is the
            // text "bottom", and to the top in every other case.
            if (outer.stepData!!.step_title == "bottom") {
                outer.titleView!!.y = (outer.mainContainer!!.height - outer.titleView!!.height).toFloat()
            } else {
                outer.titleView!!.y = 0f
            }
        }
    }

    class MeasureOnPreDrawListener(private val outer: ImageEditorFragment) :
        ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // Removed first, so the measuring and rescaling run only once per shown image. Running
            // them again would scale the shapes a second time.
            outer.imageView!!.viewTreeObserver.removeOnPreDrawListener(this)
            outer.canvasHeight = outer.imageView!!.measuredHeight
            outer.canvasWidth = outer.imageView!!.measuredWidth

            val params = LinearLayout.LayoutParams(
                outer.canvasWidth,
                outer.canvasHeight
            )

            // The container takes the image view's measured size, which is also the canvas size
            // saved with the shapes.
            outer.mainContainer?.layoutParams = params

            val dto: ShapeHolderDTO? = outer.stepSettings
            if (dto == null) {
                return false
            }

            if (outer.titleView != null) {
                val originalTitleColor: Int = dto.titleTextColor.color
                outer.titleView?.setTextColor(originalTitleColor)
            }

            // Each shape's positions, sizes and tooltip height are scaled by the ratio of this
            // canvas to the saved canvas. For a shape saved at left 400 on a 1200-wide canvas, a
            // 600-wide canvas gives left 200.
            var i = 0
            val n: Int = dto.shapeHolders.size
            while (i < n) {
                var shapeHolder = dto.shapeHolders.get(i)
                val newLeft: Float = outer.rescaleX(
                    shapeHolder.left,
                    dto.canvas_width
                )
                val newTop: Float = outer.rescaleY(
                    shapeHolder.top,
                    dto.canvas_height
                )
                val newWidth: Float = outer.rescaleWidth(
                    shapeHolder.width,
                    dto.canvas_width
                )
                val newHeight: Float = outer.rescaleHeightValue(
                    shapeHolder.height, dto.canvas_height
                )

                val newRight: Float = outer.rescaleX(
                    shapeHolder.right, dto.canvas_width
                )
                val newBottom: Float = outer.rescaleY(
                    shapeHolder.bottom, dto.canvas_height
                )
                val newTooltipHeight: Float = outer.rescaleHeight(
                    shapeHolder.tooltipHeight, dto.canvas_height
                )

                shapeHolder.left = newLeft
                shapeHolder.top = newTop
                shapeHolder.right = newRight
                shapeHolder.bottom = newBottom
                shapeHolder.tooltipHeight = newTooltipHeight
                shapeHolder.width = newWidth
                shapeHolder.height = newHeight

                dto.shapeHolders.set(i, shapeHolder)
                i++
            }


            if (outer.stepSettings != null) {
                outer.restoreSettings(
                    outer.stepSettings!!
                )
            }

            // Returning false cancels this draw pass. The invalidate in restoreSettings then draws
            // the shapes at their rescaled positions.
            return false
        }
    }

    /**
     * Each progress change posts its own refresh 100 ms later on a Handler of the current thread.
     * When it runs, the refresh reads the bar's progress at that moment.
     */
    var opacitySeekListener: SeekBar.OnSeekBarChangeListener =
        object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                Handler().postDelayed(object : Runnable {
                    override fun run() {

                        refreshCanvas()

                    }
                }, 100)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        }
}
