/*
 * Shows a bottom sheet with a slider for an opacity value and reports the result through
 * OpacityChangeListener. The factory puts the start value in the arguments, onCreateView reads it
 * into opacity, and onViewCreated binds the slider and count label to that field. Moving the
 * slider rewrites opacity and the label. Done hands the current value to the listener and
 * dismisses, and onDismiss then calls onDismissed. Only configure sets the listener, so without it
 * both callbacks are skipped.
 */
package org.zenvenix.creator.feature.tooltip.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.zenvenix.creator.R

internal class ICSDKBottomSheetOpacity : BottomSheetDialogFragment() {

    companion object Factory {
        /**
         * Inside apply, argumentKey resolves to the new instance's property, so this is the same
         * key that onCreateView reads.
         */
        fun newInstance(selectedFilter: Int): ICSDKBottomSheetOpacity =
            ICSDKBottomSheetOpacity().apply {
                val bundle = Bundle()
                bundle.putInt(argumentKey, selectedFilter)
                arguments = bundle
            }
    }

    private var rootView: View? = null
    private lateinit var hostContext: Context
    private val argumentKey = "selected_opacity"
    private var opacity = 10
    private var listener: OpacityChangeListener? = null

    private fun setupViews() {
        rootView?.findViewById<AppCompatTextView>(R.id.doneColorBottomSheet)?.apply {
            setOnClickListener {
                // Sends the last slider value. onDismissed follows through onDismiss.
                listener?.onOpacitySelected(opacity)
                dismiss()
            }
        }
        rootView!!.findViewById<AppCompatSeekBar>(R.id.sbDuctTap)!!.apply {
            // This is set before the change listener is attached below, so the start value does
            // not pass through onProgressChanged.
            progress = opacity
        }
        rootView!!.findViewById<AppCompatTextView>(R.id.tvOpacityCount)!!.apply {
            text = opacity.toString()
        }
        rootView?.findViewById<AppCompatSeekBar>(R.id.sbDuctTap)
            ?.setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // This runs for user drags and for any later programmatic change. Dragging
                    // from 10 to 35 leaves opacity at 35 and the label showing 35, which Done then
                    // sends.
                    opacity = progress
                    rootView!!.findViewById<AppCompatTextView>(R.id.tvOpacityCount)!!.apply {
                        text = progress.toString()
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
            })

    }


    override fun getTheme(): Int = R.style.IPSDKBottomSheetDialogTheme

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.ipsdk_duct_tap_opacity_slider, container, false)
        hostContext = requireActivity()
        // This replaces any opacity given to configure before the view was created, and a missing
        // key gives 10.
        opacity = arguments?.getInt(argumentKey, 10)!!
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    fun configure(
        selectedOpacity: Int,
        opacityListener: OpacityChangeListener
    ) {
        // A value set here before onCreateView is overwritten there from the arguments. Set after
        // the view exists, it changes only what Done sends, not the slider position.
        opacity = selectedOpacity
        listener = opacityListener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Fires on every dismissal, including Done, back press and swipe. A listener can therefore
        // get onDismissed with or without an earlier onOpacitySelected.
        listener?.onDismissed()
    }

    interface OpacityChangeListener {
        fun onOpacitySelected(opacity: Int)
        fun onDismissed()
    }
}
