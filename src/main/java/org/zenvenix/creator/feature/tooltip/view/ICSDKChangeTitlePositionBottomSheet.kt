/*
 * Shows a bottom sheet where the user picks one tooltip title position from a horizontal list and
 * confirms it with Done. A caller builds it with newInstance, which stores the initial selection
 * in the arguments. The caller then calls configure, which sets the result listener and writes the
 * map of enabled positions into those same arguments. onCreateView reads both values back, the
 * adapter reports each tap through adapterListener into selectedPosition, and Done hands that
 * value to the listener before dismissing.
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
import org.zenvenix.creator.feature.tooltip.view.adapter.ICSDKSmartTipTitlePositionAdapter

class ICSDKChangeTitlePositionBottomSheet : BottomSheetDialogFragment(){

    private var rootView: View? = null
    private lateinit var mContext: Context
    private val argumentKey = "selected_title_position"
    private val enabledKey = "enabled_title_positions"
    private var adapter: ICSDKSmartTipTitlePositionAdapter? = null
    private var listener: OnTitlePositionSelectedListener? = null
    private var selectedPosition: String? = null
    /**
     * Returns the same listener the list adapter uses, so anything that reports a pick through it
     * changes the value Done will send.
     */
    fun getAdapterListener(): ICSDKSmartTipTitlePositionAdapter.PositionSelectListener{
        return adapterListener
    }
    /**
     * This must be set through configure() before the view is created. Otherwise setupRecyclerView
     * throws UninitializedPropertyAccessException. configure() also stores it in the arguments, so
     * a recreated sheet reads it back in onCreateView.
     */
    private lateinit var mSmartTipEnabledPosition: HashMap<String, Boolean>
    override fun getTheme(): Int {
        return R.style.IPSDKBottomSheetDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    companion object {
        /**
         * Only the initial selection goes into the arguments here. The listener and the enabled
         * map must still be passed through configure().
         */
        fun newInstance(selectedFilter: String?): ICSDKChangeTitlePositionBottomSheet {
            val bottomSheet = ICSDKChangeTitlePositionBottomSheet()
            val args = Bundle()
            // The key is read from the new instance because argumentKey is an instance property,
            // not a constant.
            args.putString(bottomSheet.argumentKey, selectedFilter)
            bottomSheet.arguments = args
            return bottomSheet
        }
    }

    interface OnTitlePositionSelectedListener {
        fun onTitlePositionSelected(selectedTitlePosition: String)
        fun onDismissed()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView =
            inflater.inflate(R.layout.icsdk_tooltip_iconbottomsheet, container, false)
        mContext = requireActivity()
        // Bundle.getString with a default returns the empty string both when the key is missing
        // and when a null selection was stored, so selectedPosition is never null right after this
        // line.
        selectedPosition = arguments?.getString(argumentKey, "")
        // If configure was not called after newInstance, enabledKey is absent and casting that
        // null to a non-null HashMap throws here, so configure must run before the view is
        // created.
        @Suppress("UNCHECKED_CAST")
        mSmartTipEnabledPosition = arguments?.getSerializable(enabledKey) as HashMap<String, Boolean>
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTitleAndButton()
        setupRecyclerView()

    }

    private fun setupTitleAndButton(){
        requireView().findViewById<AppCompatTextView>(R.id.title_tootltip_icon_bottomsheet).apply {
            this?.text = getString(R.string.icsdk_select_tooltip_position)
        }

        // Done sends the current selection, either the initial value or the last tap, and then
        // dismisses the sheet.
        requireView().findViewById<AppCompatTextView>(R.id.doneTooltipIconBottomSheet)?.setOnClickListener {
            selectedPosition?.let { position ->
                listener?.onTitlePositionSelected(position)
            }
            dismissSheet()
        }


    }

    private fun dismissSheet() {
        dismiss()
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rvTooltipChangeIconList)?.apply {
            layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        }

        // The adapter gets adapterListener, so each pick in the list is written straight into
        // selectedPosition; it also gets the initial selection and the enabled map read in
        // onCreateView.
        adapter = ICSDKSmartTipTitlePositionAdapter(
            mContext,
            adapterListener,
            selectedPosition,
            mSmartTipEnabledPosition
        )

        requireView().findViewById<RecyclerView>(R.id.rvTooltipChangeIconList)?.adapter = adapter
    }

    fun configure(
        mOnTitlePositionSelectedListener: OnTitlePositionSelectedListener,
        enabledPosition: HashMap<String, Boolean>
    ){
        this.listener = mOnTitlePositionSelectedListener
        mSmartTipEnabledPosition = enabledPosition
        // putSerializable is skipped when arguments is null, so configure must follow newInstance
        // for the map to survive recreation; the listener is never saved, so after recreation it
        // stays null until configure is called again.
        arguments?.putSerializable(enabledKey, enabledPosition)
    }

    /**
     * This runs on every dismissal, whether from Done, a swipe or a tap outside. After Done it
     * comes after onTitlePositionSelected.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismissed()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    private val adapterListener = object :
        ICSDKSmartTipTitlePositionAdapter.PositionSelectListener {

        // A null selection is stored as given, and then Done dismisses without calling
        // onTitlePositionSelected.
        override fun onSelected(selectedTitlePosition: String?) {
            selectedPosition = selectedTitlePosition
        }
    }
}
