/*
 * Renders a growing list of TourPostTour rows, each with a title, an info line, a publish icon
 * and, for roles other than "user", a menu button. After setup the list is held here and changes
 * only through reset, setItems, addTour, updateTour and removeTour; the last two find rows by
 * tour_id. Row taps, menu taps and the end-of-list signal go to the GuideItemListener. setup and
 * setGuideItemListener must both run before any row is bound or the list scrolls, since the fields
 * are lateinit.
 */
package org.zenvenix.creator.feature.guide.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.util.AppSessionManager

/**
 * Rows of guides for the search screen and a category's guide list. Paging is driven by the
 * screen: after each full page it calls setLoadMoreVisible(true), and the next scroll to the end
 * asks once for the following page.
 */
class IPSDKGuideListAdapter : RecyclerView.Adapter<IPSDKGuideListAdapter.GuideViewHolder>() {

    private lateinit var sessionManager: AppSessionManager
    private lateinit var context: Context
    private lateinit var tourList: ArrayList<TourPostTour>
    private lateinit var guideItemListener: GuideItemListener
    private var isSearchView = false
    /**
     * A one-shot flag: set by the screen after a full page, and cleared here when the end is
     * reached or on reset.
     */
    private var loadMoreVisible = false

    /**
     * Implemented by the screens that host the list, which handle navigation, paging and the
     * actions menu.
     */
    interface GuideItemListener {
        fun onBackRequested()
        fun onTourSelected(applicationId: String?, tour: TourPostTour, size: Int)
        fun onLoadMore()
        fun onTourMenuClicked(position: Int, tour: TourPostTour)
    }

    /**
     * The passed list is kept by reference and filled in place, so the caller's list and the rows
     * shown are the same object.
     */
    fun setup(
        sessionManager: AppSessionManager,
        recyclerView: RecyclerView,
        context: Context,
        tourList: ArrayList<TourPostTour>,
        isSearchView: Boolean
    ) {
        this.sessionManager = sessionManager
        this.context = context
        this.tourList = tourList
        this.isSearchView = isSearchView
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Assumes a LinearLayoutManager, which the hosting screens set before calling
                // setup.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Example: with 10 rows, a last visible position of 9 reaches itemCount - 1 and
                // fires.
                if (loadMoreVisible && layoutManager.findLastVisibleItemPosition() >= itemCount - 1) {
                    // Cleared before calling out, so further scroll events cannot ask again until
                    // the screen re-arms it after the next full page.
                    loadMoreVisible = false
                    guideItemListener.onLoadMore()
                }
            }
        })
    }

    fun setGuideItemListener(guideItemListener: GuideItemListener) {
        this.guideItemListener = guideItemListener
    }

    fun setLoadMoreVisible(visible: Boolean) {
        loadMoreVisible = visible
    }

    /**
     * Clears load-more as well as the rows, so a stale flag from the old list cannot trigger a
     * page request.
     */
    fun reset() {
        loadMoreVisible = false
        tourList.clear()
        notifyDataSetChanged()
    }

    fun setItems(tours: List<TourPostTour>) {
        // Appends, so pages build up; reset is the only way to start over.
        tourList.addAll(tours)
        notifyDataSetChanged()
    }

    fun addTour(tour: TourPostTour) {
        // New guides go to the top, and only that row is announced as inserted.
        tourList.add(0, tour)
        notifyItemInserted(0)
    }

    fun updateTour(tour: TourPostTour) {
        // Matched by tour_id, not object identity, because the copy arriving by broadcast or
        // callback is a different instance. A guide with no match is ignored.
        val index = tourList.indexOfFirst { it.tour_id == tour.tour_id }
        if (index >= 0) {
            tourList[index] = tour
            notifyItemChanged(index)
        }
    }

    fun removeTour(tour: TourPostTour) {
        // No match means no change and no notification.
        val index = tourList.indexOfFirst { it.tour_id == tour.tour_id }
        if (index >= 0) {
            tourList.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun getItemCount(): Int = tourList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuideViewHolder =
        GuideViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ipsdk_guide_list_row_item, parent, false))

    override fun onBindViewHolder(holder: GuideViewHolder, position: Int) {
        val tour = tourList[position]
        holder.itemView.findViewById<AppCompatTextView>(R.id.tv_guide_title).text = tour.tour_title
        // For example "3 steps · Locked"; the search screen also names the guide's category.
        var info = tour.step_count + " " + context.getString(R.string.ipsdk_steps_label)
        if (tour.is_locked == "1") info += " · " + context.getString(R.string.ipsdk_locked)
        if (isSearchView && !tour.category_title.isNullOrEmpty()) info += " · " + tour.category_title
        holder.itemView.findViewById<AppCompatTextView>(R.id.tv_guide_info).text = info
        holder.itemView.findViewById<AppCompatImageView>(R.id.iv_guide_status).setImageResource(
            if (tour.is_published == "1") R.drawable.ipsdk_ic_publish_icon else R.drawable.ipsdk_ic_unpublish_icon
        )
        // The "user" role only plays guides, so it gets no actions menu.
        val more = holder.itemView.findViewById<AppCompatImageView>(R.id.iv_guide_more)
        // Roles other than "user" get the menu that leads to delete, publish, edit and unlock.
        more.visibility = if (sessionManager.user.role == "user") View.GONE else View.VISIBLE
        // adapterPosition is read at tap time, so the position stays right after rows are inserted
        // or removed above.
        more.setOnClickListener { guideItemListener.onTourMenuClicked(holder.adapterPosition, tour) }
        holder.itemView.setOnClickListener {
            // The row count passed is the one at tap time, not at bind time.
            guideItemListener.onTourSelected(sessionManager.applicationId, tour, itemCount)
        }
    }

    class GuideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
