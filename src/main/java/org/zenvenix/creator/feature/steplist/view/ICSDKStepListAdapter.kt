/*
 * Shows a tour's steps as a RecyclerView list of numbered rows, each with a description and a type
 * icon, and passes clicks, edits, delete confirmations and reorders to an OnItemSelectListener.
 * updateData must run before the list is shown, because it fills the lateinit tour, steps and
 * session manager read when rows are created, bound and counted. setOnItemSelectListener must run
 * before any row is clicked. Tours whose settings say "upload" get another row layout without type
 * styling. Delete and edit icons and long-press dragging appear only on unpublished tours, and
 * moveStep reorders the data during a drag.
 */
package org.zenvenix.creator.feature.steplist.view

import GarroNia.OPEN_BRACE.DragStateListener
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.util.Collections
import org.zenvenix.creator.R
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.restapi.model.DrawingUtils
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CommonUtil

class ICSDKStepListAdapter(private val context: Context) :
    RecyclerView.Adapter<ICSDKStepListAdapter.StepViewHolder>() {


    /**
     * Set only by updateData. Rows are counted and bound from this list, while removeStep deletes
     * from tour.steps and reads indexes from this list.
     */
    private lateinit var tourSteps: List<TourSteps>
    private lateinit var tour: TourPostTour
    /**
     * lateinit with no default, so any click, delete confirmation, reorder or empty-list callback
     * before setOnItemSelectListener throws UninitializedPropertyAccessException.
     */
    private lateinit var onItemSelectListener: OnItemSelectListener
    private var bindPosition = 0
    /**
     * Gates the edit and delete icons in checkUserPermission. updateData and setUserPermission set
     * it.
     */
    private var hasUserPermission = false
    private lateinit var appSessionManager: AppSessionManager
    /**
     * Receives the row's holder when an allowed long press starts a drag. It stays null until
     * updateData runs.
     */
    private var startDragListener: DragStateListener? = null
    private var tourId: String? = null
    /**
     * moveStep writes these two from the moved step's step_order. No method shown here reads them.
     */
    private var stepOrder = 0
    private var lastStepOrder = 0

    /**********  ViewHolder Class *********/
    class StepViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun getTourStepsList(): List<TourSteps> {
        return tourSteps
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener) {
        this.onItemSelectListener = onItemSelectListener
    }

    /**
     * viewType is ignored. The layout depends only on the tour's tutorialTourType at creation
     * time, so every row made in one pass shares a layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StepViewHolder {
        val view: View
        if ("upload" == CommonUtil.parseTourSettings(tour.tour_settings)?.tutorialTourType) {
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.icsdk_pdf_step_list, parent, false)
            return StepViewHolder(view)
        } else {
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.ipsdk_step_list_item, parent, false)
            return StepViewHolder(view)

        }

    }

    /**
     * Sets the row's texts, icons and listeners again on each bind, because views are recycled and
     * may still hold another step's state.
     */
    override fun onBindViewHolder(holder: StepViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val step = tourSteps[position]
        bindPosition = position
        val view = holder.itemView
        // Upload rows skip the type icon and the title/description text set here. The smartTip
        // block below still runs for them.
        if ("upload" != CommonUtil.parseTourSettings(tour.tour_settings)?.tutorialTourType) {
            applyStepTypeStyle(holder, step)

            val hasTitle = !step.step_title.isNullOrBlank()

            // With position 2 and title "Login", the title reads "3. Login". The number is the
            // list position, not step_order.
            if (hasTitle) {
                // Title and description both shown
                view.findViewById<AppCompatTextView>(R.id.tv_stepListAdapter_stepTitle)?.text =
                    "${position + 1}. ${step.step_title}"

                view.findViewById<AppCompatTextView>(R.id.tv_stepListAdapter_stepDescription)?.text =
                    step.step_description
            } else {
                // No title: show the description as the title and blank the description
                view.findViewById<AppCompatTextView>(R.id.tv_stepListAdapter_stepTitle)?.text =
                    "${position + 1}. ${step.step_description}"

                // A single space blanks the description instead of leaving text from a recycled
                // row.
                view.findViewById<AppCompatTextView>(R.id.tv_stepListAdapter_stepDescription)?.text =
                    " "

            }


        }

        // Smart tips overwrite the texts set above. Guidance tips show their guidance message as
        // the description, and other tips get a blank one. step_settings is parsed from JSON on
        // every bind.
        if ("smartTip" == step.step_type) {
            val eventData : EventData = Gson().fromJson(step.step_settings, EventData::class.java)
           val title=   "${position + 1}. ${step.step_title}"
            if ("guidance" == eventData.smartTipInfo?.type) {
                view.findViewById<AppCompatTextView>(R.id.tv_stepListAdapter_stepTitle)?.text =title
                view.findViewById<AppCompatTextView>(R.id.tv_stepListAdapter_stepDescription)?.text =  eventData.smartTipInfo?.guidanceMessage

            }
            else{
                view.findViewById<AppCompatTextView>(R.id.tv_stepListAdapter_stepTitle)?.text =title
                view.findViewById<AppCompatTextView>(R.id.tv_stepListAdapter_stepDescription)?.text =" "

            }
        }


        // this.tourSteps is the whole list, not the row's step. The listener gets the
        // list plus the row's position at the time of the click, which follows a drag.
        view.setOnClickListener {
            onItemSelectListener.onStepSelected(this.tourSteps, holder.adapterPosition)
        }
        // The step captured here is the one bound now, so a later drag that moves this row without
        // a rebind keeps deleting the step it was bound with.
        view.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_deleteIcon)?.setOnClickListener {
            // Steps without an id show no dialog when delete is tapped.
            step.step_id?.let { showDeleteConfirm(it) }
        }
        view.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_editIcon)?.setOnClickListener(
            View.OnClickListener { onItemSelectListener.onStepEdit(step) })

        // The icons are set visible or invisible on every bind, so a recycled row never keeps the
        // previous row's icon state.
        checkUserPermission(view, holder)
        if (!tour.is_published.equals("1")) {
            if (tour.tour_type.equals("mobile")) {
                // Only the tour's owner or creator may drag steps of an unpublished tour
                view.setOnLongClickListener {
                    // The rights are checked at the time of the press, not at bind time. The
                    // current user must match the tour's user_id, the tour must be exactly "0"
                    // published, and the role must be owner or creator.
                    if (appSessionManager.getCurrentUser().userId.equals(tour.user_id) && tour.is_published.equals("0") && (appSessionManager.getCurrentUser().role.equals(
                            "owner"
                        ) || appSessionManager.getCurrentUser().role.equals("creator"))
                    ) {
                        startDragListener?.onDragStateChanged(holder)
                    } else {
                        // A refused press removes the listener, so later presses on this row do
                        // nothing until it is bound again.
                        view.setOnLongClickListener(null)
                    }
                    // Returning false leaves the long press unconsumed.
                    false
                }
                return
            }
        }
        // Every other tour clears any drag listener left on a recycled view.
        view.setOnLongClickListener(null)
    }

    fun onDragStarted(holder: StepViewHolder?) {}
    private fun checkUserPermission(view: View?, holder: StepViewHolder?) {
        // Both icons show only when permission is granted, is_published is "0" and the parsed
        // settings' tourType is "mobile". INVISIBLE keeps the icons' space in the row, so rows
        // line up either way.
        if (hasUserPermission && tour.is_published.equals("0") && CommonUtil.parseTourSettings(tour.tour_settings)?.tourType == "mobile") {
            view!!.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_deleteIcon)?.visibility =
                View.VISIBLE
            view.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_editIcon)?.visibility =
                View.VISIBLE
        } else {
            view!!.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_deleteIcon)?.visibility =
                View.INVISIBLE
            view.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_editIcon)?.visibility =
                View.INVISIBLE
        }
    }

    fun notifyStepOrderChanged(holder: StepViewHolder?) {
        // The holder is unused. Only the tour id is passed on, and it turns into the text "null"
        // when the id is null.
        onItemSelectListener.onStepOrderChanged(tour.tour_id.toString())
    }

    override fun getItemCount(): Int {
        return tourSteps.size
    }

    /**********  OnItemSelectListener *********/
    interface OnItemSelectListener {
        fun onStepSelected(mTourSteps: List<TourSteps>, position: Int)
        fun onListRefresh()
        fun onStepDeleteConfirmed(step_id: String)
        fun onStepEdit( step: TourSteps)
        fun onStepOrderChanged(tourId: String?)
        fun onStepsEmpty()

    }

    /**
     * The title is empty. Only the positive button calls onStepDeleteConfirmed, and the step stays
     * in the list until removeStep runs.
     */
    private fun showDeleteConfirm(stepId: String) {
        CommonUtil.showAlertDialog(
            context,
            "",
            context.resources.getString(R.string.delete_step_message),
            context.resources.getString(R.string.ipsdk_delete),
            context.resources.getString(R.string.ipsdk_cancel)
        ) { dialog: DialogInterface?, which: Int ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                onItemSelectListener.onStepDeleteConfirmed(stepId)
            }
        }
    }


    /**
     * Rebinds every row, so the icons and long-press rules pick up the new publish state.
     */
    fun updatePublishState(isPublish: String) {
        tour.is_published = isPublish
        notifyDataSetChanged()
    }

    fun setUserPermission(permission: Boolean) {
        hasUserPermission = permission
        notifyDataSetChanged()
    }

    /**
     * Replaces all data the adapter depends on in one call and rebinds every row. It must precede
     * the first layout, since getItemCount and onCreateViewHolder read lateinit fields.
     */
    fun updateData(
        tour: TourPostTour,
        tourSteps: List<TourSteps>,
        hasUserPermission: Boolean,
        startDragListener: DragStateListener,
        appSessionManager: AppSessionManager
    ) {
        this.tour = tour
        this.tourSteps = tourSteps
        this.hasUserPermission = hasUserPermission
        this.appSessionManager = appSessionManager
        this.startDragListener = startDragListener
        notifyDataSetChanged()
    }

    /**
     * Scans for the first step whose step_id matches; with no match, nothing changes. tour.steps
     * must be a MutableList at run time, or the cast throws ClassCastException.
     */
    public fun removeStep(stepId: String) {
        var position = -1
        for (item in tourSteps) {
            position++
            if (tourSteps[position].step_id == stepId) {
                (tour.steps as MutableList<TourSteps>).removeAt(position)
                notifyDataSetChanged()
                // Removing the last step tells the listener the list is now empty.
                if (tour.steps.size <= 0) {
                    onItemSelectListener.onStepsEmpty()
                }
                break
            }
        }
    }


    /**
     * Shifts one item by adjacent swaps so the others keep their order. Moving 1 to 3 swaps (1,2)
     * then (2,3): the item from 1 ends at 3, and the old items 2 and 3 move up to 1 and 2. Moving
     * 3 to 1 swaps (3,2) then (2,1). Collections.swap needs a list that supports set, or it throws
     * UnsupportedOperationException.
     */
    fun moveStep(fromPosition: Int, toPosition: Int) {
        // Swap data items
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(tourSteps, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(tourSteps, i, i - 1)
            }
        }
        // Tells RecyclerView about the move without a full rebind, so row numbers and captured
        // steps stay as last bound.
        notifyItemMoved(fromPosition, toPosition)
        tourId = tour.tour_id.toString()

        // Read after the swaps, so this is the step that shifted into fromPosition, not the one
        // that was dragged. A null step_order leaves both counters unchanged.
        val stepOrderNew = tourSteps[fromPosition].step_order
        if (stepOrderNew != null) {
            stepOrder = stepOrderNew.toInt()
            lastStepOrder = stepOrderNew.toInt()

        }
    }

    /**
     * Changes only the lock flag and shows a toast. No rows are rebound.
     */
    fun setTourLocked(isLocked: String) {
        tour.is_locked = isLocked
        Toast.makeText(context, context.resources.getString(R.string.ipsdk_guide_unlock), Toast.LENGTH_SHORT).show()
    }

    fun getTourStepItems(): List<TourSteps>{
        return tourSteps

    }
    /**
     * Picks the icon background color and icon from the step type, compared ignoring case. Smart
     * tips check their parsed type for "disableElement", and text slides are styled only in
     * tutorial tours.
     */
    private fun applyStepTypeStyle(holder: StepViewHolder, step: TourSteps) {
        val type = step.step_type

        when {
            "video".equals(type, ignoreCase = true) -> {
                holder.itemView.findViewById<ConstraintLayout>(R.id.cl_stepListAdapter_iconContainer).background =
                    DrawingUtils.getOrgColorDrawable(
                        context, R.drawable.ip_sdk_image_corner_bg,
                        ContextCompat.getColor(context, R.color.ip_sdk_video_step_bg_color)
                    )

                holder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_icon)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ip_sdk_video_step_icon
                        )
                    )

            }
            "image".equals(type, ignoreCase = true) -> {
                holder.itemView.findViewById<ConstraintLayout>(R.id.cl_stepListAdapter_iconContainer).background =
                    DrawingUtils.getOrgColorDrawable(
                        context, R.drawable.ip_sdk_image_corner_bg,
                        ContextCompat.getColor(context, R.color.ip_sdk_image_step_bg_color)
                    )
                holder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_icon)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ip_sdk_image_step_icon
                        )
                    )
            }
            "message".equals(type, ignoreCase = true) -> {
                holder.itemView.findViewById<ConstraintLayout>(R.id.cl_stepListAdapter_iconContainer).background =
                    DrawingUtils.getOrgColorDrawable(
                        context, R.drawable.ip_sdk_image_corner_bg,
                        ContextCompat.getColor(context, R.color.ip_sdk_inline_step_bg_color)
                    )
                holder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_icon)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ip_sdk_inline_step_icon
                        )
                    )
            }
            "smartTip".equals(type, ignoreCase = true) -> {

                val eventData: EventData = Gson().fromJson(step.step_settings, EventData::class.java)
                val smartType = eventData.smartTipInfo?.type

                if ("disableElement" == smartType) {

                    holder.itemView.findViewById<ConstraintLayout>(R.id.cl_stepListAdapter_iconContainer).background =
                        DrawingUtils.getOrgColorDrawable(
                            context, R.drawable.ip_sdk_image_corner_bg,
                            ContextCompat.getColor(context, R.color.ipsdk_duct_tape_step_bg_color)
                        )
                    holder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_icon)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                context, R.drawable.ic_icsdk_ic_duct_tape
                            )
                        )
                } else {

                    holder.itemView.findViewById<ConstraintLayout>(R.id.cl_stepListAdapter_iconContainer).background =
                        DrawingUtils.getOrgColorDrawable(
                            context, R.drawable.ip_sdk_image_corner_bg,
                            ContextCompat.getColor(context, R.color.ip_sdk_tooltip_step_bg_color)
                        )
                    holder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_icon)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.icsdk_ic_tooltip_step
                            )
                        )

                }
            }
            "textSlide".equals(type, ignoreCase = true) -> {
               // A textSlide in a non-tutorial tour gets no background or icon from this method.
               val tourSettings=CommonUtil.parseTourSettings(tour.tour_settings)
                if ("tutorial"== tourSettings?.tutorialTourType) {

                    holder.itemView.findViewById<ConstraintLayout>(R.id.cl_stepListAdapter_iconContainer).background =
                        DrawingUtils.getOrgColorDrawable(
                            context, R.drawable.ip_sdk_image_corner_bg,
                            ContextCompat.getColor(context, R.color.ip_sdk_tutorial_step_bg_color)
                        )

                    holder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_icon)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.icsdk_ic_create_tutorial_step
                            )
                        )
                }
            }
            else -> { // any other step type
                holder.itemView.findViewById<ConstraintLayout>(R.id.cl_stepListAdapter_iconContainer).background =
                    DrawingUtils.getOrgColorDrawable(
                        context, R.drawable.ip_sdk_image_corner_bg,
                        ContextCompat.getColor(context, R.color.ip_sdk_message_step_bg_color)
                    )
                holder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_icon)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ip_sdk_message_step_icon
                        )
                    )
            }
        }
    }

}
