/*
 * Shows ApplicationData titles in a RecyclerView and keeps selection and paging state in the items
 * and one flag. setup hands over the backing list and adds the scroll listener. The caller sets a
 * callback, feeds pages through addAll, and reopens paging with enableLoadMore after each page.
 * Selection lives in each item's isSelected, so it survives rebinding and recycling.
 */
package org.zenvenix.creator.feature.applications.view

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.ApplicationData
import org.zenvenix.creator.util.AppSessionManager

/**
 * The organization's applications as a grid of titles. A tap selects an application (a second tap
 * on it clears the choice); once load-more is on, scrolling to the end asks for the next page.
 */
class ApplicationListAdapter(private val context: Context) : RecyclerView.Adapter<ApplicationListAdapter.ApplicationViewHolder>() {

    interface ApplicationListCallback {
        fun onApplicationSelected(position: Int, applicationData: ApplicationData?)
        fun loadMore()
    }

    class ApplicationViewHolder(val title: AppCompatTextView) : RecyclerView.ViewHolder(title)

    private var items = ArrayList<ApplicationData>()
    private var callback: ApplicationListCallback? = null
    private var loadMoreEnabled = false

    fun setup(context: Context, sessionManager: AppSessionManager, recyclerView: RecyclerView, list: ArrayList<ApplicationData>) {
        // The list is kept as the same object, so addAll and clear also change the caller's list.
        items = list
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false once the list can't move further down. The flag
                // is cleared before loadMore, so further scroll events at the end don't ask for
                // the same page twice.
                if (loadMoreEnabled && !view.canScrollVertically(1)) {
                    loadMoreEnabled = false
                    callback?.loadMore()
                }
            }
        })
    }

    fun setCallback(callback: ApplicationListCallback) {
        this.callback = callback
    }

    fun enableLoadMore() {
        loadMoreEnabled = true
    }

    fun addAll(list: List<ApplicationData>) {
        val start = items.size
        items.addAll(list)
        // New rows are announced at the old end. For example, 20 items plus a page of 10 inserts
        // positions 20 to 29.
        notifyItemRangeInserted(start, list.size)
    }

    fun clear() {
        items.clear()
        loadMoreEnabled = false
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ApplicationViewHolder(
        LayoutInflater.from(context).inflate(R.layout.icsdk_application_list_item, parent, false) as AppCompatTextView
    )

    override fun onBindViewHolder(holder: ApplicationViewHolder, position: Int) {
        val application = items[position]
        holder.title.text = application.title
        holder.title.isSelected = application.isSelected
        holder.title.setOnClickListener {
            // The position is read at tap time, because the row may have moved since it was bound.
            val clicked = holder.adapterPosition
            val chosen = !items[clicked].isSelected
            // Clearing every item, then setting the tapped one, keeps at most one item selected.
            // For example, tapping the selected row leaves none selected and reports null.
            items.forEach { it.setSelected(false) }
            items[clicked].setSelected(chosen)
            notifyDataSetChanged()
            callback?.onApplicationSelected(clicked, if (chosen) items[clicked] else null)
        }
    }
}
