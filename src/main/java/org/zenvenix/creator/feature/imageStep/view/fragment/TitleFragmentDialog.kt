/*
 * A full-screen translucent dialog edits a step title and its text color, then returns both
 * through TitleListener when the user saves. Callers set the initial title, color and listener
 * with configure before the dialog is built, because onCreateDialog reads those fields to fill the
 * edit field. From then on the text watcher keeps title and the length counter in step with what
 * is typed. The color picker child fragment reports back through onColorSelected, which updates
 * color for the save step.
 */
package org.zenvenix.creator.feature.imageStep.view.fragment

import GarroNia.OPEN_BRACE.Constants
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Selection
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import org.zenvenix.creator.R
import org.zenvenix.creator.util.CommonUtil

class TitleFragmentDialog : DialogFragment(), View.OnClickListener, ColorBottomSheetDialog.ColorSelectionListener {

    private val colors: Array<String> = arrayOf(
        "#FFFFFF", "#63469C", "#FF0000", "#3B93C3", "#0000FF", "#ACC647", "#FF6D41", "#1AB13F"
    )

    private var editText: AppCompatEditText? = null
    private var countView: AppCompatTextView? = null
    private var toolbar: Toolbar? = null
    private var closeButton: AppCompatImageView? = null
    private var saveButton: AppCompatImageView? = null
    private var colorButton: AppCompatImageView? = null
    private var context: Context? = null
    private var title: String? = null
    private var color = 0
    private var listener: TitleListener? = null

    private fun indexOfColor(hexColor: String): Int {
        for (i in colors.indices) {
            if (colors[i].equals(hexColor)) {
                return i
            }
        }
        return 0
    }

    /**
     * After each edit the counter shows the untrimmed length, so "ab " reads 3, while title keeps
     * the trimmed text.
     */
    var textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            countView?.text = "${editText?.text?.length}${resources.getString(R.string.ipsdk_slash_100)}"
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // The counter switches to the error color once the trimmed text reaches the length
            // cap, and back to white below it.
            if (s.toString().trim().length >= Constants.maxTitleLength) {
                countView?.setTextColor(resources.getColor(R.color.ilsdk_error_color))
            } else {
                countView?.setTextColor(resources.getColor(R.color.white))
            }
        }

        override fun afterTextChanged(s: Editable) {
            countView?.text = "" + s.length + "/" + Constants.maxTitleLength
            // Trimming here means a title of only spaces is stored as empty, so save then shows
            // the warning toast instead of confirming.
            title = editText?.text.toString().trim()
        }
    }

    /**
     * Storing the color as well as painting it keeps the value that save hands to the listener in
     * line with what the user sees.
     */
    private fun applyTextColor(color: Int) {
        this.color = color
        editText?.setTextColor(color)
    }

    /**
     * The picker is placed in the dialog's own container through the child fragment manager and
     * added to the back stack, so Back removes it first. Another color tap replaces the current
     * picker.
     */
    private fun showColorPicker() {
        val dialog = ColorBottomSheetDialog()
        dialog.configure(
            color,
            R.color.black,
            context!!.resources.getIntArray(R.array.image_step_title_color_array),
            this
        )
        val fragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fl_imageEditor_color, dialog, "ColorBottomSheetDialog")
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }


    private fun showToast(message: String) {
        Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show()
    }

    override fun onColorSelected(color: Int) {
        applyTextColor(color)
    }

    /**
     * Callers set these before showing the dialog, since onCreateDialog reads title and color when
     * it fills the views.
     */
    fun configure(title: String?, color: Int, listener: TitleListener?) {
        this.title = title
        this.color = color
        this.listener = listener
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This is cached because showColorPicker reads resources through it.
        context = requireActivity()
        val inflater = requireActivity().layoutInflater
        val view: View = inflater.inflate(R.layout.layout_ipsdk_title, null)
        val dialog = Dialog(requireActivity(), android.R.style.Theme_Translucent_NoTitleBar)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val colorDrawable = ColorDrawable(Color.BLACK)
        // An alpha of 130 out of 255 gives a black backdrop at about half opacity behind the
        // content.
        colorDrawable.alpha = 130
        dialog.window!!.setBackgroundDrawable(colorDrawable)
        dialog.window!!.setContentView(view)

        editText = view.findViewById(R.id.et_title)
        countView = view.findViewById(R.id.text_count)
        toolbar = view.findViewById(R.id.toolbar)
        closeButton = view.findViewById(R.id.iv_title_close)
        saveButton = view.findViewById(R.id.iv_title_save)
        colorButton = view.findViewById(R.id.iv_title_color)
        saveButton?.setOnClickListener(this)
        closeButton?.setOnClickListener(this)
        colorButton?.setOnClickListener(this)

        editText?.apply {
            val filters: Array<InputFilter> = arrayOf<InputFilter>(
                CommonUtil.createWhitespaceFilter(this),
                InputFilter.LengthFilter(Constants.maxTitleLength)
            )
            // The LengthFilter stops input beyond Constants.maxTitleLength characters, so the
            // counter cannot go past the limit.
            this.filters = filters
        }

        // Because the hint becomes the real text and title, saving without typing confirms the
        // hint string itself.
        if (title == "") {
            // An empty title is replaced by the hint text, with the cursor at its end
            title = getString(R.string.ipsdk_taphere_hint)
            editText?.setText(title)
            val pos = editText?.length()
            val etext = editText?.text
            if (pos != null) {
                Selection.setSelection(etext, pos)
            }
        } else {
            editText?.setText(title)
            editText?.setSelection(editText?.text.toString().length)
        }


        // Zero means no color was given, so the layout's default text color stays. A fully
        // transparent color therefore cannot be applied here.
        if (color != 0) {
            editText?.setTextColor(color)
        }
        // The first counter value uses the trimmed length, unlike later updates from the watcher.
        countView?.text =
            "" + editText?.text.toString().trim().length + "/" + Constants.maxTitleLength

        // The watcher is attached after the initial setText, so filling the field does not run its
        // callbacks.
        editText?.addTextChangedListener(textWatcher)

        val layoutParams = dialog.window?.attributes
        layoutParams?.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams?.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams?.gravity = Gravity.CENTER
        // A recreated dialog already holds its restored picker.
        if (savedInstanceState == null) showColorPicker()
        return dialog
    }

    /**
     * Clicks are matched by identity against the stored views, because this one listener serves
     * all three buttons.
     */
    override fun onClick(view: View) {
        if (view === closeButton) {
            dismiss()

        } else if (view === saveButton) {
            // The trimmed title and current color go to the listener, and the dialog closes even
            // when no listener was set.
            if (title != null && title!!.isNotEmpty()) {
                listener?.onTitleConfirmed(title, color)
                dismiss()
            } else {
                showToast(getString(R.string.enter_valid_step_title))
            }
        } else if (view === colorButton) {
            showColorPicker()
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The host implements this to receive the confirmed title and color when save succeeds.
     */
    interface TitleListener {
        fun onTitleConfirmed(title: String?, color: Int)
    }

}
