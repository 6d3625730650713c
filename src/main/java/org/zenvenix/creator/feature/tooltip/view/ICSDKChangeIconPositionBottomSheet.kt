/*
 * Shows a bottom sheet that lists tooltip icon positions and reports the chosen one through
 * PositionChangeListener. The factory stores the current position in the arguments, and
 * setListener adds the listener and a String-to-Boolean map. onCreateView reads the position and
 * the map back, and setupRecyclerView gives both to the adapter. Adapter taps only update
 * selectedPosition through adapterListener; Done forwards it and dismisses, and onDismiss then
 * calls onDismissed. The sheet inflates the same layout as ICSDKChangeIconBottomSheet, so
 * setupTitleAndDone sets the title text.
 */
package org.zenvenix.creator.feature.tooltip.view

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
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.tooltip.view.adapter.ICSDKSmartTipPositionAdapter

internal class ICSDKChangeIconPositionBottomSheet : BottomSheetDialogFragment() {

    companion object Factory {
        fun newInstance(selectedFilter: String?): ICSDKChangeIconPositionBottomSheet =
            ICSDKChangeIconPositionBottomSheet().apply {
                val bundle = Bundle()
                bundle.putString(argumentKey, selectedFilter)
                arguments = bundle
            }
    }

    private var rootView: View? = null
    private lateinit var mContext: Context
    private val argumentKey = "selected_icon_position"
    private val enabledKey = "enabled_icon_positions"
    private var adapter: ICSDKSmartTipPositionAdapter? = null
    private var listener: PositionChangeListener? = null
    private var selectedPosition: String? = null
    /**
     * Set through setListener, which must run before the view is created, or setupRecyclerView
     * throws UninitializedPropertyAccessException. setListener also stores the map in the
     * arguments, so a recreated sheet reads it back in onCreateView.
     */
    private lateinit var mSmartTipEnabledPosition: HashMap<String, Boolean>

    /**
     * The latest call wins, and a null value clears the pick, so Done then sends nothing.
     */
    val adapterListener: ICSDKSmartTipPositionAdapter.OnPositionSelectedListener =
        object : ICSDKSmartTipPositionAdapter.OnPositionSelectedListener {
            override fun onPositionSelected(selectedIconPosition: String?) {
                selectedPosition = selectedIconPosition
            }
        }

    private fun setupTitleAndDone() {
        rootView?.findViewById<AppCompatTextView>(R.id.title_tootltip_icon_bottomsheet)?.apply {
            // The layout is shared with the icon sheet, so the position title is set here in code.
            text = getString(R.string.icsdk_select_tooltip_position)
        }

        rootView?.findViewById<AppCompatTextView>(R.id.doneTooltipIconBottomSheet)?.apply {
            setOnClickListener {
                // Without any tap, Done sends the position read from the arguments unchanged.
                selectedPosition?.let { position ->
                    listener?.onPositionSelected(position)
                }
                dismiss()
            }
        }
    }

    private fun dismissSheet() {
        dismiss()
    }

    private fun setupRecyclerView() {
        rootView?.findViewById<RecyclerView>(R.id.rvTooltipChangeIconList)?.let {
            it.layoutManager = LinearLayoutManager(
                mContext,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        }
        // This requires mSmartTipEnabledPosition, which onCreateView has already assigned because
        // onViewCreated follows it.
        adapter = ICSDKSmartTipPositionAdapter(
            mContext,
            adapterListener,
            selectedPosition,
            mSmartTipEnabledPosition
        )
        rootView?.findViewById<RecyclerView>(R.id.rvTooltipChangeIconList)?.adapter = adapter
    }

    override fun getTheme(): Int = R.style.IPSDKBottomSheetDialogTheme

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.icsdk_tooltip_iconbottomsheet, container, false)
        mContext = requireActivity()
        // A missing key or a stored null gives an empty string, and the result is null only if
        // there are no arguments.
        selectedPosition = arguments?.getString(argumentKey, "")
        @Suppress("UNCHECKED_CAST")
        mSmartTipEnabledPosition = arguments?.getSerializable(enabledKey) as HashMap<String, Boolean>
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTitleAndDone()
        setupRecyclerView()
    }

    fun setListener(
        mOnIconPositionSelectedListener: PositionChangeListener,
        enabledPosition: HashMap<String, Boolean>,
    ) {
        this.listener = mOnIconPositionSelectedListener
        this.mSmartTipEnabledPosition = enabledPosition
        // The map is stored only when arguments exist, as they do for sheets made by newInstance.
        // The listener itself is never stored, so a sheet the system recreates has no listener
        // until setListener runs again.
        arguments?.putSerializable(enabledKey, enabledPosition)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismissed()
    }

    interface PositionChangeListener {
        fun onPositionSelected(selectedIconPosition: String)
        fun onDismissed()
    }
}
