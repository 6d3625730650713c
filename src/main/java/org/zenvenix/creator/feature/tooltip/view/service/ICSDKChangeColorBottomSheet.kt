/*
 * Presents a horizontal list of colors from duct_tap_color_array in a bottom sheet and keeps the
 * current pick in selectedColor, which ColorChangeCallback updates as the user taps colors.
 * Nothing reaches the caller's ColorChangeListener until Done, which sends the held color and
 * dismisses the sheet, and every dismissal then calls onDismissed. The starting color comes from
 * the arguments set by newInstance and is read in onCreateView, before onViewCreated builds the
 * list that depends on it and on context.
 */
package org.zenvenix.creator.feature.tooltip.view.service

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlin.properties.Delegates
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.imageStep.view.adpter.ColorAdapter

/*Use to change duct tap view background color.*/
internal class ICSDKChangeColorBottomSheet : BottomSheetDialogFragment() {

    private var rootView: View? = null
    private lateinit var context: Context

    companion object {
        /**
         * The color goes into the arguments so onCreateView can read it back, while the listener
         * has to be given separately through setup.
         */
        fun newInstance(
            selectedColor: Int
        ): ICSDKChangeColorBottomSheet {
            val frag = ICSDKChangeColorBottomSheet()
            val args = Bundle()
            args.putInt(frag.selectedColorKey, selectedColor)
            frag.arguments = args
            return frag
        }
    }

    override fun getTheme(): Int = R.style.IPSDKBottomSheetDialogTheme

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        BottomSheetDialog(requireContext(), theme)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(
            R.layout.icsdk_duct_tap_color_selector_fragment,
            container,
            false
        )
        context = requireActivity()
        // A missing key yields 0, while null arguments make the !! throw. This replaces any color
        // passed to setup before the view was created.
        selectedColor = arguments?.getInt(selectedColorKey, 0)!!
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupDoneButton()
        setupColorList()
    }

    private val selectedColorKey = "selected_color"

    /**
     * Reading this before any assignment throws IllegalStateException, which is why onCreateView
     * sets it before the list is built.
     */
    private var selectedColor: Int by Delegates.notNull()

    private var colorChangeListener: ColorChangeListener? = null

    /**
     * The listener is kept only in this field and not in the arguments, so an instance recreated
     * by the system has no listener, and its Done and dismiss events reach nobody.
     */
    fun setup(selectedColor: Int, changeColorListener: ColorChangeListener) {
        this.selectedColor = selectedColor
        this.colorChangeListener = changeColorListener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        colorChangeListener?.onDismissed()
    }

    interface ColorChangeListener {
        fun onColorSelected(color: Int)
        fun onDismissed()
    }

    /**
     * Stores only the latest tap, and the caller learns of it only when Done is pressed.
     */
    private class ColorChangeCallback(private val parent: ICSDKChangeColorBottomSheet) :
        ColorAdapter.OnColorSelectedListener {
        override fun onColorSelected(color: Int) {
            parent.selectedColor = color
        }
    }

    private fun setupDoneButton() {
        requireView().findViewById<AppCompatTextView>(R.id.doneColorBottomSheet)?.setOnClickListener {
            colorChangeListener?.onColorSelected(selectedColor)
            dismiss()
        }
    }

    private fun setupColorList() {
        val colorSelectedListener = ColorChangeCallback(this)
        val colorAdapter = ColorAdapter(
            context,
            0,
            context.resources.getIntArray(R.array.duct_tap_color_array)
        )
        val layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        colorAdapter.setListener(colorSelectedListener)
        colorAdapter.setSelectedColor(selectedColor)

        requireView().findViewById<RecyclerView>(R.id.rvColorChangeList)
            .adapter = colorAdapter
        requireView().findViewById<RecyclerView>(R.id.rvColorChangeList)
            .layoutManager = layoutManager

    }
}
