/*
 * Shows a bottom sheet with a horizontal list of tooltip icons and reports the chosen one through
 * IconChangeListener. The factory stores the current icon in the arguments, onCreateView reads it
 * into selectedIcon, and setupRecyclerView hands it to the adapter as the starting selection. Taps
 * in the adapter call adapterListener, which only updates selectedIcon, so nothing reaches the
 * outer listener until Done. Done reports selectedIcon and dismisses, and onDismiss calls
 * onDismissed however the sheet closes.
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
import org.zenvenix.creator.feature.tooltip.view.adapter.ICSDKSmartTipIconAdapter

internal class ICSDKChangeIconBottomSheet : BottomSheetDialogFragment() {

    companion object Factory {
        fun newInstance(selectedFilter: String?): ICSDKChangeIconBottomSheet =
            ICSDKChangeIconBottomSheet().apply {
                val bundle = Bundle()
                bundle.putString(argumentKey, selectedFilter)
                arguments = bundle
            }
    }

    private var rootView: View? = null
    private lateinit var mContext: Context
    private val argumentKey = "selected_icon"
    private var adapter: ICSDKSmartTipIconAdapter? = null
    private var listener: IconChangeListener? = null
    private var selectedIcon: String? = null

    /**
     * This is passed to the adapter, and the latest call wins. A null image clears the pick, so
     * Done then reports nothing.
     */
    val adapterListener: ICSDKSmartTipIconAdapter.OnIconSelectedListener =
        object : ICSDKSmartTipIconAdapter.OnIconSelectedListener {
            override fun onIconSelected(image: String?) {
                selectedIcon = image
            }
        }

    private fun setupDoneButton() {
        rootView?.findViewById<AppCompatTextView>(R.id.doneTooltipIconBottomSheet)?.apply {
            setOnClickListener {
                // Without any tap, Done reports the value read from the arguments unchanged.
                selectedIcon?.let { icon ->
                    listener?.onIconSelected(icon)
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
        // This needs mContext and selectedIcon from onCreateView, which holds because
        // onViewCreated runs after onCreateView.
        adapter = ICSDKSmartTipIconAdapter(mContext, adapterListener, selectedIcon)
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
        // Bundle.getString with a default returns that default when the key is missing or holds
        // null, so selectedIcon is null here only when there are no arguments.
        selectedIcon = arguments?.getString(argumentKey, "")
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupDoneButton()
        setupRecyclerView()
    }

    /**
     * This must be called for either callback to fire. The listener is kept only in this field,
     * never in the arguments.
     */
    fun setListener(mOnIconTypeSelectedListener: IconChangeListener) {
        this.listener = mOnIconTypeSelectedListener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismissed()
    }

    interface IconChangeListener {
        fun onIconSelected(selectedIcon: String)
        fun onDismissed()
    }
}
