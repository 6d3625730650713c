/*
 * Shows each entry of a string-array resource as a row in a RecyclerView and reports taps through
 * OnItemClickListener. The row whose text equals the current selection gets a highlight
 * background. The selection is stored as a string and compared by value, so rows are matched by
 * text rather than by position. setSelectedFrequency redraws all rows.
 */
package org.zenvenix.creator.feature.postGuide.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.R

class ICSDKFrequencyAdapter(private val context: Context) :
        RecyclerView.Adapter<ICSDKFrequencyAdapter.FrequencyViewHolder>() {

    /**
     * Assigned only in bindListener, which must run before a row is tapped, because the click
     * handler reads this property.
     */
    private lateinit var onItemClickListener: OnItemClickListener
    /**
     * Loaded once at construction, so position n always shows the nth array entry and the array
     * size is the row count.
     */
    private val frequencies: Array<String> = context.resources.getStringArray(R.array.array_delay)
    /**
     * Null highlights nothing, since no array entry equals null.
     */
    private var selectedFrequency: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FrequencyViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.icsdk_frequency_item, parent, false)
        return FrequencyViewHolder(view)
    }

    override fun onBindViewHolder(holder: FrequencyViewHolder, position: Int) {
        val frequency = frequencies[position]
        holder.textView.text = frequency

        // Matching is by string content, so if the array held the same text twice, both rows would
        // be highlighted.
        if (selectedFrequency == frequency) {
            holder.textView.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_shade))
        } else {
            holder.textView.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
        }

        // The listener is read when the row is clicked, not when it is bound, so a later
        // bindListener call also applies to rows already on screen.
        holder.itemView.setOnClickListener {
            onItemClickListener.onFrequencySelected(frequency)
        }
    }

    override fun getItemCount(): Int {
        return frequencies.size
    }

    /**
     * Stores the selection without redrawing; rows show it only when they are next bound.
     */
    fun bindListener(onItemClickListener: OnItemClickListener, selectedFrequency: String?) {
        this.selectedFrequency = selectedFrequency
        this.onItemClickListener = onItemClickListener
    }

    fun setSelectedFrequency(selectedFrequency: String?) {
        this.selectedFrequency = selectedFrequency
        // Redraws everything because neither the old nor the new highlighted row is tracked by
        // position.
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onFrequencySelected(frequency: String)
    }

    class FrequencyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: AppCompatTextView = itemView.findViewById(R.id.tv_filterItem)
    }
}
