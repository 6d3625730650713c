/*
 * A bottom-sheet dialog that lists frequency choices, highlights the one passed in through
 * newInstance's arguments and forwards the user's pick to a registered FrequencySelectedListener
 * before closing. onCreateView reads the argument, then initViews looks up the views, and then
 * setupRecyclerView builds the adapter with this fragment as its click listener. A tap flows from
 * the adapter to onFrequencySelected, then to the listener, and then to dismiss. The clear button
 * only dismisses and does not notify anyone.
 */
package org.zenvenix.creator.feature.postGuide.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.postGuide.adapter.ICSDKFrequencyAdapter

class ICSDKFrequencyBottomSheet : BottomSheetDialogFragment(), ICSDKFrequencyAdapter.OnItemClickListener {

    private var rootView: View? = null
    /**
     * Shadows the fragment's own context. It is filled with the host activity in onCreateView and
     * must be set before setupRecyclerView reads it.
     */
    private lateinit var context: Context
    private var recyclerView: RecyclerView? = null
    private var adapter: ICSDKFrequencyAdapter? = null
    private var frequencySelectedListener: FrequencySelectedListener? = null
    private var clearButton: AppCompatTextView? = null
    /**
     * Bundle key that newInstance writes and onCreateView reads.
     */
    private val selectedItemKey = "selected_item"
    /**
     * The selection as received from the arguments; onFrequencySelected does not change it.
     */
    private var selectedFrequency: String? = null

    interface FrequencySelectedListener {
        fun onFrequencyChosen(frequency: String)
    }

    private fun initViews() {
        recyclerView = rootView?.findViewById(R.id.rv_filterBottomSheet)
        clearButton = rootView?.findViewById(R.id.tv_clearFilter_bottomSheet)
        // Closes without calling the listener, so the caller receives no new value from this
        // sheet.
        clearButton?.setOnClickListener { dismiss() }
    }

    private fun setupRecyclerView() {
        recyclerView?.layoutManager = LinearLayoutManager(context)
        adapter = ICSDKFrequencyAdapter(context)
        // Passes null here; the real highlight is applied after the adapter is attached, through
        // setSelectedFrequency, which also refreshes the rows.
        adapter?.bindListener(this, null)
        recyclerView?.adapter = adapter
        adapter?.setSelectedFrequency(selectedFrequency)
    }

    /**
     * Must be called before a row is tapped for the choice to be delivered; with no listener set,
     * a tap just closes the sheet.
     */
    fun setFrequencySelectedListener(frequencySelectedListener: FrequencySelectedListener) {
        this.frequencySelectedListener = frequencySelectedListener
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.icsdk_frequency_bottomsheet, container, false)
        // Has to run before setupRecyclerView, which builds the layout manager and adapter from
        // this context.
        context = requireActivity()
        // Null when the argument is absent, for example after newInstance(null), which leaves no
        // row highlighted.
        selectedFrequency = arguments?.getString(selectedItemKey, null)
        initViews()
        setupRecyclerView()
        return rootView
    }

    override fun onFrequencySelected(frequency: String) {
        // The tapped value goes to the listener, and the sheet then closes whether or not a
        // listener is set.
        frequencySelectedListener?.onFrequencyChosen(frequency)
        adapter?.setSelectedFrequency(selectedFrequency)
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(selectedFrequency: String?): ICSDKFrequencyBottomSheet {
            val fragment = ICSDKFrequencyBottomSheet()
            val args = Bundle()
            // Reads the key through a throwaway instance because the key is an instance property,
            // not a constant.
            args.putString(fragment.selectedItemKey, selectedFrequency)
            fragment.arguments = args
            return fragment
        }
    }
}
