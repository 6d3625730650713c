/*
 * Shows a horizontal list of colour swatches and a done button, and reports the chosen colour to a
 * ColorSelectionListener. configure must be called before the view is created, because
 * onCreateView builds the list from the colours and background colour it stores. A pick in the
 * list and a tap on done both send the current selectedColor to the same listener. The pick also
 * updates selectedColor, so done repeats the last pick or the starting colour.
 */
package org.zenvenix.creator.feature.imageStep.view.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.imageStep.view.adpter.ColorAdapter

class ColorBottomSheetDialog : Fragment(), View.OnClickListener {
    /**
     * Starts as the colour given to configure and changes with each pick in the list.
     */
    private var selectedColor = 0
    /**
     * Set only by configure. setupColorsList reads it, so creating the view before configure
     * throws.
     */
    private lateinit var colors: IntArray
    private var backColor = 0
    private var listener: ColorSelectionListener? = null
    private var doneButton: AppCompatTextView? = null
    private var colorsRecyclerView: RecyclerView? = null
    private var context: Context? = null
    fun configure(
        color: Int,
        backColor: Int,
        colors: IntArray,
        listener: ColorSelectionListener?
    ) {
        this.selectedColor = color
        this.listener = listener
        this.backColor = backColor
        this.colors = colors
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Taken from the hosting activity, which must be attached, and read by setupColorsList to
        // build the adapter and layout manager.
        context = requireActivity()
        val view = inflater.inflate(R.layout.layout_color_bottom_sheet, null)
        doneButton = view.findViewById(R.id.tv_done)

        colorsRecyclerView = view.findViewById(R.id.rv_colors)
        doneButton?.setOnClickListener(this)
        // Runs after colorsRecyclerView is found, because the adapter and layout manager are
        // attached through null-safe calls that would otherwise do nothing.
        setupColorsList()
        return view
    }

    private fun setupColorsList() {
        val colorSelectionListener: ColorAdapter.OnColorSelectedListener = object : ColorAdapter.OnColorSelectedListener {
            override fun onColorSelected(color: Int) {
                selectedColor = color
                // The listener given to configure must not be null, or this throws.
                listener!!.onColorSelected(selectedColor)
            }
        }
        context?.let {
            val colorAdapter = ColorAdapter(it, backColor, colors)
            val linearLayoutManager = LinearLayoutManager(
                it, LinearLayoutManager.HORIZONTAL,
                false
            )
            colorAdapter.setListener(colorSelectionListener)
            colorsRecyclerView?.adapter = colorAdapter
            // Called after the adapter is attached, so the colour from configure is marked as
            // selected from the start.
            colorAdapter.setSelectedColor(selectedColor)
            colorsRecyclerView?.layoutManager = linearLayoutManager
        }
    }

    override fun onClick(view: View) {
        // Compares by identity, so only the done button reports the colour and other clicks are
        // ignored.
        if (view === doneButton) {
            listener!!.onColorSelected(selectedColor)
        }
    }

    override fun onStop() {
        super.onStop()
    }

    private val presetColors = arrayOf(
        "#FFFFFF",
        "#63469C",
        "#FF0000",
        "#3B93C3",
        "#0000FF",
        "#ACC647",
        "#FF6D41",
        "#1AB13F"
    )

    interface ColorSelectionListener {
        fun onColorSelected(color: Int)
    }
}
