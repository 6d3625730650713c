/*
 * Shows a paged list of categories in a RecyclerView, binding each row's title, description,
 * folder icon, publish button and tour or sub-category counts, with what is visible depending on
 * the signed-in user's role. setup stores the caller's mutable list, the context and the session,
 * and attaches a scroll listener that asks the CellClickListener for the next page near the end of
 * the list; the host adds that page with appendCategories and calls setLoaded to allow the next
 * request. Row taps, the more icon and the publish button all report back through the same
 * listener, and the host then calls the mutation methods to adjust counts or rows, each of which
 * notifies the adapter so the affected rows rebind. setup and setCellClickListener must both run
 * before the first bind or scroll, because the fields they set are lateinit.
 */
package org.zenvenix.creator.feature.categorylist

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil

import timber.log.Timber

/**
 * Each row is bound from categoryDataList by position, and every count and flag on CategoryData is
 * a string, so comparisons are against "0" and "1" and arithmetic goes through string-to-int
 * conversions.
 */
class CategoryListAdapter : RecyclerView.Adapter<CategoryListAdapter.CategoryViewHolder>() {

    private lateinit var context: Context
    /**
     * Set only in setup; the scroll listener is attached to this view.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Holds the same list object the caller passed to setup, not a copy, so appends, removals and
     * count edits here also change the caller's list.
     */
    private lateinit var categoryDataList: MutableList<CategoryData>
    private lateinit var cellClickListener: CellClickListener
    private lateinit var appSessionManager: AppSessionManager

    // Pagination support fields
    private val visibleThreshold = 2
    /**
     * Refreshed on every scroll event from the layout manager.
     */
    private var totalItemCount = 0
    /**
     * Index of the last row on screen, refreshed on every scroll event.
     */
    private var lastVisibleItem = 0
    /**
     * Set when onLoadMore fires and cleared only by setLoaded, so a page is requested at most once
     * until the host reports it loaded.
     */
    private var isLoading = false
    /**
     * Stays null unless the RecyclerView already had a LinearLayoutManager when setup ran.
     */
    private var linearLayoutManager: LinearLayoutManager? = null

    /**
     * Callbacks for actions on the category rows.
     */
    interface CellClickListener {
        fun showNoGuideAlert(categoryData: CategoryData)
        fun openTours(categoryData: CategoryData)
        fun openSubCategories(categoryData: CategoryData)
        /**
         * isPublishStatus is the state being asked for: "1" when the row is currently unpublished
         * ("0"), otherwise "0".
         */
        fun onPublishToggle(
            position: Int,
            categoryData: CategoryData,
            isPublishStatus: String
        )
        /**
         * Receives the tapped row's position with the whole backing list, cast to ArrayList, so
         * the list given to setup must be an ArrayList when this fires.
         */
        fun onMoreClick(position: Int, categoryDataList: ArrayList<CategoryData>)
        /**
         * Load more items (pagination)
         */
        fun onLoadMore()
        /**
         * Called by removeItem once its removal leaves the list with no rows.
         */
        fun onListEmpty()

    }

    // region Lifecycle
    fun setup(
        appSessionManager: AppSessionManager,
        recyclerView: RecyclerView,
        context: Context,
        categoryData: MutableList<CategoryData>
    ) {
        // The session is read on every bind to pick the role-dependent layout.
        this.appSessionManager = appSessionManager
        this.context = context
        this.categoryDataList = categoryData
        this.recyclerView = recyclerView

        // enable pagination-capable LayoutManager
        if (recyclerView.layoutManager is LinearLayoutManager) {
            // The scroll listener dereferences this with !!, so a LinearLayoutManager has to be
            // attached to the RecyclerView before setup is called.
            this.linearLayoutManager =
                recyclerView.layoutManager as LinearLayoutManager
        }

        // Each call to setup attaches one more scroll listener.
        setupScrollListener()
        // Redraws every row because the whole backing list may have been replaced.
        notifyDataSetChanged()
    }


    fun setCellClickListener(cellClickListener: CellClickListener) {
        this.cellClickListener = cellClickListener
    }

    // endregion

    // region Pagination
    fun appendCategories(categoryList: List<CategoryData>) {
        // Adds the new page after the existing rows and redraws the whole list.
        categoryDataList.addAll(categoryList)
        notifyDataSetChanged()
    }

    /**
     * Allows the next page to be requested once the list is scrolled near its end again.
     */
    fun setLoaded() {
        isLoading = false
    }

    private fun setupScrollListener() {
        // Pagination is driven from scroll events only, so a first page too short to scroll never
        // triggers onLoadMore.
        recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = linearLayoutManager!!.itemCount
                lastVisibleItem = linearLayoutManager!!.findLastVisibleItemPosition()

                // Loads when the last visible index is within two of the end: with 20 rows and
                // last visible index 18, 20 <= 20 requests a page; at index 17, 20 <= 19 does not.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    cellClickListener.onLoadMore()
                    // Set after the callback so further scroll events do not ask again until
                    // setLoaded clears it.
                    isLoading = true
                }
            }
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
    }

    // endregion

    // region RecyclerView basics
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        // All rows share one layout; the holder keeps no view references, so the binding helpers
        // look up each view by id on every bind.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.ipsdk_category_list_row_item, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        // position is always within range here because getItemCount reports the size of this same
        // list.
        val categoryData = categoryDataList[position]
        bindCategory(holder, position, categoryData)
    }

    override fun getItemCount(): Int = categoryDataList.size

    /**
     * A bare holder; views are found through itemView each time.
     */
    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // endregion

    // region Binding helpers
    private fun bindCategory(holder: CategoryViewHolder, position: Int, categoryData: CategoryData) {
        // Role visibility
        updateRoleVisibility(holder, categoryData)

        // Basic fields
        holder.itemView.findViewById<AppCompatTextView>(R.id.category_title).text = categoryData.category_title
        /**
         * Every bind writes all texts, visibilities and listeners again, because holders are
         * reused across rows and would otherwise keep the previous row's state.
         */
        holder.itemView.findViewById<AppCompatTextView>(R.id.category_description).text = categoryData.category_description

        // Publish/unpublish texts
        updatePublishButtonText(holder, categoryData)

        // Click listeners
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            // The listener captures categoryData, so a tap acts on the data bound at that moment
            // even if the list changes before the next rebind.
            override fun onClick(view: View) {
                // has_tour is checked first, so a row with both flags set opens tours; a row with
                // both flags "0" also opens tours, and any other combination of values does
                // nothing.
                if (categoryData.has_tour == "1") {
                    cellClickListener.openTours(categoryData)
                } else if (categoryData.has_child == "1") {
                    cellClickListener.openSubCategories(categoryData)
                } else if (categoryData.has_child == "0" && categoryData.has_tour == "0") {
                    cellClickListener.openTours(categoryData)
                }
            }
        })

        /**
         * The safe call skips wiring when the layout has no more_image view.
         */
        holder.itemView.findViewById<AppCompatImageView>(R.id.more_image)?.setOnClickListener ( object: View.OnClickListener{
            override fun onClick(view: View) {
                // Only rows whose is_published is not "1" react to the more icon; published rows
                // show it but ignore taps.
                if (categoryData.is_published != "1") {
                    cellClickListener.onMoreClick(position, categoryDataList as ArrayList<CategoryData>)
                }
            }
        })

        // Publish button enabled/disabled
        if (hasChildren(categoryData)) enablePublishButton(holder) else disablePublishButton(holder)

        /**
         * The click is still wired when the button is disabled, since a disabled button does not
         * deliver clicks.
         */
        holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn).setOnClickListener( object: View.OnClickListener{
            override fun onClick(view: View) {
                notifyPublishToggled(position, holder, categoryData)
            }
        })
    }

    /**
     * Turns a count string into an Int, giving 0 for null or non-numeric text: "5" gives 5, null
     * gives 0, and "abc" gives 0 after a debug log.
     */
    private fun parseIntOrZero(strValue: String?): Int {
        return try {
            strValue?.toInt() ?: 0
        } catch (e: Exception) {
            if (CommonUtil.isDebugLogging) Timber.d(e.toString())
            0
        }
    }

    /**
     * Restores full opacity and both enabled and clickable flags, because a recycled holder may
     * have been dimmed by disablePublishButton.
     */
    private fun enablePublishButton(holder: CategoryViewHolder) {
        holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn)?.isEnabled = true
        holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn)?.isClickable = true
        holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn)?.alpha = 1.0f
    }

    /**
     * Half alpha marks the button as unusable while enabled and clickable are both turned off.
     */
    private fun disablePublishButton(holder: CategoryViewHolder) {
        holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn)?.isEnabled = false
        holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn)?.isClickable = false
        holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn)?.alpha = .5f
    }

    // Role visibility and UI states
    private fun updateRoleVisibility(holder: CategoryViewHolder, categoryData: CategoryData) {
        // The "user" role sees no more icon or publish button and no publish-state styling, and
        // returns early so updateStatusViews is skipped.
        if (appSessionManager.getUserInfo().role.equals("user")) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.more_image).visibility = View.GONE
            holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn).visibility = View.GONE
            updateCountLayouts(holder, categoryData)
            return
        }

        // "owner" shows the publish button and "creator" hides it; any other role leaves its
        // visibility as the recycled view had it.
        if (appSessionManager.getUserInfo().role.equals("owner")) {
            holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn).visibility = View.VISIBLE
        } else if (appSessionManager.getUserInfo().role.equals("creator")) {
            holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn).visibility = View.GONE
        }

        // For every role other than "user", the folder icon, button tint and more-icon colour
        // follow is_published.
        updateStatusViews(holder, categoryData)
        updateCountLayouts(holder, categoryData)
    }

    private fun updateStatusViews(holder: CategoryViewHolder, categoryData: CategoryData) {
        // Only the exact string "0" counts as unpublished; every other value, null included, takes
        // the published styling.
        if (categoryData.is_published == "0") {
            holder.itemView.findViewById<AppCompatImageView>(R.id.more_image).visibility = View.VISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.category_image)
                .setImageDrawable(context.getDrawable(R.drawable.ipsdk_ic_unpublish_folder))
            holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn)
                .setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.ilsdk_colorPrimary))

            // The more icon is black on unpublished rows and drawn in the separator colour on
            // published ones, where its taps are ignored.
            holder.itemView.findViewById<AppCompatImageView>(R.id.more_image).setColorFilter(
                ContextCompat.getColor(context, R.color.black),
                PorterDuff.Mode.SRC_IN
            )
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.more_image).setColorFilter(
                ContextCompat.getColor(context, R.color.ilsdk_separator_color),
                PorterDuff.Mode.SRC_IN
            )
            holder.itemView.findViewById<AppCompatImageView>(R.id.more_image).visibility = View.VISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.category_image)
                .setImageDrawable(context.getDrawable(R.drawable.ipsdk_ic_publish_folder))
            holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn)
                .setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.ilsdk_secondary_color))
        }
    }

    /**
     * The button offers the opposite action: "publish" when is_published is "0", otherwise
     * "unpublish"; the leading space is part of the text.
     */
    private fun updatePublishButtonText(holder: CategoryViewHolder, categoryData: CategoryData) {
        if (categoryData.is_published == "0") {
            holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn)
                .text = " " + context.resources.getString(R.string.publish)
        } else {
            holder.itemView.findViewById<AppCompatButton>(R.id.publish_unpublish_btn)
                .text = " " + context.resources.getString(R.string.unpublish)
        }
    }

    /**
     * Decides which count blocks show: tour rows show the published count and show the unpublished
     * count only to non-user roles, sub-category rows hide the published block with INVISIBLE so
     * it keeps its space, and rows with neither flag follow the tour rules.
     */
    private fun updateCountLayouts(holder: CategoryViewHolder, categoryData: CategoryData) {
        // User role hides some layouts depending on has_tour/has_child
        if (appSessionManager.getUserInfo().role.equals("user")) {
            if (categoryData.has_tour == "1") {
                holder.itemView.findViewById<FrameLayout>(R.id.publish_count_layout).visibility = View.VISIBLE
                holder.itemView.findViewById<FrameLayout>(R.id.unpublish_count_layout).visibility = View.GONE
            } else if (categoryData.has_child == "1") {
                holder.itemView.findViewById<FrameLayout>(R.id.publish_count_layout).visibility = View.INVISIBLE
                holder.itemView.findViewById<FrameLayout>(R.id.unpublish_count_layout).visibility = View.VISIBLE
            } else if (categoryData.has_child == "0" && categoryData.has_tour == "0") {
                holder.itemView.findViewById<FrameLayout>(R.id.publish_count_layout).visibility = View.VISIBLE
                holder.itemView.findViewById<FrameLayout>(R.id.unpublish_count_layout).visibility = View.GONE
            }
        } else {
            if (categoryData.has_tour == "1") {
                holder.itemView.findViewById<FrameLayout>(R.id.publish_count_layout).visibility = View.VISIBLE
                holder.itemView.findViewById<FrameLayout>(R.id.unpublish_count_layout).visibility = View.VISIBLE
            } else if (categoryData.has_child == "1") {
                holder.itemView.findViewById<FrameLayout>(R.id.publish_count_layout).visibility = View.INVISIBLE
                holder.itemView.findViewById<FrameLayout>(R.id.unpublish_count_layout).visibility = View.VISIBLE
            } else if (categoryData.has_child == "0" && categoryData.has_tour == "0") {
                holder.itemView.findViewById<FrameLayout>(R.id.publish_count_layout).visibility = View.VISIBLE
                holder.itemView.findViewById<FrameLayout>(R.id.unpublish_count_layout).visibility = View.VISIBLE
            }
        }

        // update counts text when available
        if (categoryData.total_publish_tour != null && categoryData.total_unpublish_tour != null && categoryData.total_sub_category != null) {
            updateCountText(holder, categoryData)
        }
    }

    // endregion

    // region Actions
    private fun notifyPublishToggled(position: Int, holder: CategoryViewHolder, categoryData: CategoryData) {
        // Sends the target state rather than the current one, so a row at "0" asks for "1" and any
        // other value asks for "0".
        if (categoryData.is_published == "0") {
            cellClickListener.onPublishToggle(position, categoryData, "1")
        } else {
            cellClickListener.onPublishToggle(position, categoryData, "0")
        }
    }

    /**
     * Build display text for counts using existing string resources.
     * @param count number of items to describe
     * @param subCategoryFlag greater than 0 for sub-category wording, otherwise guide wording
     */
    private fun buildCountText(count: Int, subCategoryFlag: Int): String {
        // Plural wording applies only above 1, so counts of 0 and 1 both use the singular string.
        return if (subCategoryFlag > 0) {
            if (count > 1) " " + context.resources.getString(R.string.subcategories_count)
            else " " + context.resources.getString(R.string.subcategory_count)
        } else {
            if (count > 1) " " + context.resources.getString(R.string.guides_count)
            else " " + context.resources.getString(R.string.guide_count)
        }
    }

    // endregion

    // region Data mutation
    fun hasChildren(categoryData: CategoryData): Boolean {
        // The publish button is enabled if the row has sub-categories or any tours: has_child "1"
        // with total_sub_category "0", publish "2" and unpublish "1" still returns true, since 2 +
        // 1 > 0.
        val childFlag = categoryData.has_child == "1"
        if (childFlag && parseIntOrZero(categoryData.total_sub_category) > 0) return true
        val totalPublish = parseIntOrZero(categoryData.total_publish_tour)
        val totalUnpublish = parseIntOrZero(categoryData.total_unpublish_tour)
        return (totalPublish + totalUnpublish) > 0
    }

    /**
     * Moves one tour between the published and unpublished counts of every row whose id matches,
     * since the loop does not stop at the first match.
     */
    fun updatePublishCount(categoryId: String?, isPublish: String?) {
        for (i in categoryDataList.indices) {
            val category = categoryDataList[i]
            if (category.category_id.equals(categoryId)) {
                val tempPublish = category.total_publish_tour?.toInt()
                val tempUnPublish = category.total_unpublish_tour?.toInt()
                var tempTotalPublishTour: Int? = null
                var tempTotalUnpublishTour: Int? = null
                // With publish "2" and unpublish "3", isPublish "1" gives "3" and "2"; any other
                // isPublish gives "1" and "4".
                if (isPublish == "1") {
                    tempTotalPublishTour = tempPublish?.plus(1)
                    tempTotalUnpublishTour = tempUnPublish?.minus(1)
                } else {
                    tempTotalPublishTour = tempPublish?.minus(1)
                    tempTotalUnpublishTour = tempUnPublish?.plus(1)
                }
                category.total_publish_tour = tempTotalPublishTour.toString()
                category.total_unpublish_tour = tempTotalUnpublishTour.toString()
                categoryDataList[i] = category
                // Only the changed row is rebound, which reruns updateCountText with the new
                // strings.
                notifyItemChanged(i)
            }
        }
    }

    /**
     * Both tour counts and total_sub_category are converted with toInt here, so they must hold
     * numeric text whenever this runs.
     */
    fun updateCountText(holder: CategoryViewHolder, category: CategoryData) {
        val totalTours =
            category.total_publish_tour.toString().toInt() + category.total_unpublish_tour.toString().toInt()
        val subCategories = category.total_sub_category.toString().toInt()

        if (category.has_tour == "1") {
            holder.itemView.findViewById<AppCompatTextView>(R.id.publish_count).text =
                category.total_publish_tour
            holder.itemView.findViewById<AppCompatTextView>(R.id.unpublish_count).text =
                category.total_unpublish_tour
            holder.itemView.findViewById<AppCompatTextView>(R.id.publish_unpublish_title).text =
                " " + buildCountText(totalTours, 0)
        } else if (category.has_child == "1") {
            // Sub-category rows reuse the unpublished count view for the sub-category total;
            // updateCountLayouts keeps the published block INVISIBLE for these rows.
            holder.itemView.findViewById<AppCompatTextView>(R.id.unpublish_count).text =
               category.total_sub_category
            holder.itemView.findViewById<AppCompatTextView>(R.id.publish_unpublish_title).text =
                " " + buildCountText(
                    subCategories,
                    1
                )
        } else if (category.has_child == "0" && category.has_tour == "0") {
            holder.itemView.findViewById<AppCompatTextView>(R.id.publish_count).text =
                category.total_publish_tour
            holder.itemView.findViewById<AppCompatTextView>(R.id.unpublish_count).text =
                category.total_unpublish_tour
            holder.itemView.findViewById<AppCompatTextView>(R.id.publish_unpublish_title).text =
                " " + buildCountText(totalTours, 0)
        }
    }

    fun updateItem(position: Int, newValue: CategoryData) {
        // newValue is not written into the list; it travels only as the change payload, and the
        // rebind reads categoryDataList[position].
        notifyItemChanged(position, newValue)
    }

    fun addItem(categoryData: CategoryData) {
        // Appends at the end, so the inserted index is the new size minus one.
        categoryDataList.add(categoryDataList.size, categoryData)
        notifyItemInserted(categoryDataList.size - 1)
    }

    // Update counts after a tour is added, removed, published or unpublished
    fun updateTourCounts(hasTourTag: String, hasTour: String, tourPostTour: TourPostTour) {
        // Only the first row whose category_id matches the tour's category is changed.
        for (i in categoryDataList.indices) {
            val item = categoryDataList[i]
            if (item.category_id == tourPostTour.category_id) {
                // Both counts are read before the tag is checked, so they must be numeric for
                // every call, including the ones that change nothing.
                val tempUnPublish = categoryDataList[i].total_unpublish_tour.toString().toInt()
                val tempPublish = categoryDataList[i].total_publish_tour.toString().toInt()
                // "add" and "remove" change only the unpublished count; "publish" moves one from
                // unpublished to published, so 1 published and 4 unpublished become 2 and 3, and
                // "unpublish" moves one back.
                if (hasTour == "has_tour" && hasTourTag == "add") {
                    categoryDataList[i].total_unpublish_tour =
                        (tempUnPublish + 1).toString()
                } else if (hasTour == "has_tour" && hasTourTag == "remove") {
                    categoryDataList[i].total_unpublish_tour =
                        (tempUnPublish - 1).toString()
                } else if (hasTour == "has_tour" && hasTourTag == "publish") {
                    categoryDataList[i].total_publish_tour =
                        (tempPublish + 1).toString()
                    categoryDataList[i].total_unpublish_tour =
                        (tempUnPublish - 1).toString()
                } else if (hasTour == "has_tour" && hasTourTag == "unpublish") {
                    categoryDataList[i].total_publish_tour =
                        (tempPublish - 1).toString()
                    categoryDataList[i].total_unpublish_tour =
                        (tempUnPublish + 1).toString()
                }
                // The row is rebound even when hasTour or hasTourTag match none of the cases.
                notifyItemChanged(i)
                break
            }
        }
    }

    fun updateChildCount(hasChildTag: String, hasChild: String, categoryData: CategoryData) {
        // The parent's sub-category count is raised first, so the parent row, when present in this
        // list, shows the new child before the child row is updated.
        incrementSubCategoryCount(categoryData.parent_id)
        for (i in categoryDataList.indices) {
            val item = categoryDataList[i]
            if (item.category_id == categoryData.category_id) {
                val tempSubCategory = categoryDataList[i].total_sub_category.toString().toInt()
                // The increment is made on the entry currently held in the list, after which the
                // slot is set to the passed object.
                if (hasChild == "has_child" && hasChildTag == "add") {
                    categoryDataList[i].total_sub_category =
                        (tempSubCategory + 1).toString()
                }
                // Replaces the row with the caller's data so its other fields are refreshed too.
                categoryDataList[i] = categoryData
                notifyItemChanged(i)
                break
            }
        }
    }

    fun removeChild(hasChildTag: String, hasChild: String, categoryData: CategoryData) {
        // Lowers the parent's sub-category count before touching the row itself, mirroring
        // updateChildCount.
        decrementSubCategoryCount(categoryData.parent_id)
        for (i in categoryDataList.indices) {
            val item = categoryDataList[i]
            if (item.category_id == categoryData.category_id) {
                val tempSubCategory = categoryDataList[i].total_sub_category.toString().toInt()
                // Only the "has_child" and "remove" pair lowers the count; the row is replaced and
                // rebound for every call that finds a match.
                if (hasChild.equals("has_child") && hasChildTag.equals("remove")) {
                    categoryDataList[i].total_sub_category =
                        (tempSubCategory - 1).toString()
                }
                categoryDataList[i] = categoryData
                notifyItemChanged(i)
                break
            }
        }
    }

    fun incrementSubCategoryCount(categoryId: String?) {
        // A null parent id means a top-level category, so no parent row is changed.
        if (categoryId == null) return

        for (i in 0 until categoryDataList.size) {
            val categoryData = categoryDataList[i]

            if (categoryData.category_id.equals(categoryId)) {
                // A count of "3" becomes "4"; a null or empty count becomes "0" rather than "1".
                if (categoryData.total_sub_category != null && categoryData.total_sub_category.toString().isNotEmpty() ) {
                    categoryData.total_sub_category = "" + (categoryData.total_sub_category.toString().toInt() + 1)
                } else {
                    categoryData.total_sub_category = "0"
                }

                categoryDataList[i] = categoryData
                notifyItemChanged(i)
                break
            }
        }
    }

    /**
     * Swaps in new data for the first row with the same category_id and rebinds only that row;
     * nothing happens when no row matches.
     */
    fun replaceItem(categoryData: CategoryData) {
        for (i in categoryDataList.indices) {
            if (categoryDataList[i].category_id.equals(categoryData.category_id)) {
                categoryDataList[i] = categoryData

                notifyItemChanged(i)
                break
            }
        }
    }

    fun removeItem(categoryData: CategoryData) {
        // Lowers the parent's sub-category count first; the parent row is found only if it is in
        // this same list.
        decrementSubCategoryCount(categoryData.parent_id)

        for (i in categoryDataList.indices) {
            if (categoryDataList[i].category_id.equals(categoryData.category_id)) {
                // Removes by element, and the loop breaks right after, so the list is never walked
                // after being changed.
                categoryDataList.remove(categoryDataList[i])
                // A full redraw is used rather than a removal notification, so no removal
                // animation runs.
                notifyDataSetChanged()

                // The host is told the list is now empty only after the last row goes.
                if (categoryDataList.size <= 0) cellClickListener.onListEmpty()

                break
            }
        }
    }

    /**
     * A null parent id means there is no parent row to update.
     */
    fun decrementSubCategoryCount(categoryId: String?) {
        if (categoryId == null) return

        for (i in 0 until categoryDataList.size) {
            val categoryData = categoryDataList[i]

            if (categoryData.category_id.equals(categoryId)) {
                // A count of "3" becomes "2"; a null or empty count becomes "0" rather than being
                // lowered.
                if (categoryData.total_sub_category != null && categoryData.total_sub_category.toString().isNotEmpty()) {
                    categoryData.total_sub_category = "" + (categoryData.total_sub_category.toString().toInt() - 1)
                } else {
                    categoryData.total_sub_category = "0"
                }

                categoryDataList[i] = categoryData
                notifyItemChanged(i)
                break
            }
        }
    }

    /**
     * Clears the list shared with the caller and redraws with no rows; onListEmpty is not called
     * from here.
     */
    fun clearAll() {
        categoryDataList.clear()
        notifyDataSetChanged()
    }

    // endregion
}
