/*
 * Shows the four tooltip positions as rows, each with a rotated preview, a label and a pin whose
 * tint marks the current selection. enabledPositions decides which rows are dimmed and disabled. A
 * tap on an enabled row stores its key in selectedPosition, reports it to listener and rebinds all
 * rows so the tint follows the new choice.
 */
package org.zenvenix.creator.feature.tooltip.view.adapter

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.R

class ICSDKSmartTipPositionAdapter(
    private val context: Context,
    onSelectedPosition: OnPositionSelectedListener,
    private var selectedPosition: String?,
    smartTipEnablePosition: HashMap<String, Boolean>
) : RecyclerView.Adapter<ICSDKSmartTipPositionAdapter.PositionViewHolder>() {

    var listener: OnPositionSelectedListener = onSelectedPosition
    /**
     * Keys are the strings in positions, and a key that is absent counts the same as false.
     */
    var enabledPositions: HashMap<String, Boolean> = smartTipEnablePosition

    private val positions: Array<String> = arrayOf(
        "left",
        "right",
        "top",
        "bottom"
    )

    interface OnPositionSelectedListener {
        fun onPositionSelected(position: String?)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PositionViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.icsdk_tooltip_position_view, parent, false)
        return PositionViewHolder(view)
    }

    override fun onBindViewHolder(holder: PositionViewHolder, position: Int) {
        val item = positions[position]
        // The preview is rotated from the left layout: left 0, top 90, right 180 and bottom 270
        // degrees, so one layout serves all four sides.
        when(item){
            "bottom" -> {
                holder.llPostionView.rotation = 270f
                holder.tvPositionTitle.text = context.getString(R.string.icsdk_postion_bottom)
            }
            "top" -> {
                holder.llPostionView.rotation = 90f
                holder.tvPositionTitle.text = context.getString(R.string.icsdk_postion_top)
            }
            "right" -> {
                holder.llPostionView.rotation = 180f
                holder.tvPositionTitle.text = context.getString(R.string.icsdk_postion_right)
            }
            "left" -> {
                holder.llPostionView.rotation = 0f
                holder.tvPositionTitle.text = context.getString(R.string.icsdk_postion_left)
            }
        }


// Check if the position is selected and set pin view color

        if (selectedPosition == item) {
            holder.ivTooltipPin.setColorFilter(
                ContextCompat.getColor(context, R.color.ilsdk_colorPrimary), PorterDuff.Mode.SRC_IN
            )
        }
        else {
            holder.ivTooltipPin.setColorFilter(
                ContextCompat.getColor(context, R.color.ilsdk_icon_inactive_color), PorterDuff.Mode.SRC_IN
            )
        }

        // Only an explicit true enables a row; for example, a map of {top=true} enables top alone
        // and dims left, right and bottom to 30 percent opacity.
        if(enabledPositions[item] == true){
            holder.itemView.isEnabled = true
            // isClickable is set false in both branches, but setOnClickListener below marks the
            // row clickable again; a disabled view still does not perform its click, so only
            // enabled rows reach the listener.
            holder.itemView.isClickable = false

            holder.ivTooltipView.alpha = 1.0f
            holder.ivTooltipPin.alpha = 1.0f
        }else{
            holder.itemView.isEnabled = false
            holder.itemView.isClickable = false

            // This repeats the inactive tint so a disabled position never shows as selected, even
            // when it matches selectedPosition.
            holder.ivTooltipPin.setColorFilter(
                ContextCompat.getColor(context, R.color.ilsdk_icon_inactive_color), PorterDuff.Mode.SRC_IN
            )
            holder.ivTooltipView.alpha = .3f
            holder.ivTooltipPin.alpha = .3f
        }
        holder.itemView.setOnClickListener{
            selectedPosition = item
            listener.onPositionSelected(selectedPosition)
            // notifyDataSetChanged rebinds every row, which resets the old pin to the inactive
            // tint and colors the new one.
            notifyDataSetChanged()
        }

    }

    override fun getItemCount(): Int {
        return positions.size
    }

    class PositionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llPostionView = itemView.findViewById<LinearLayout>(R.id.llChangePositionView)
        val tvPositionTitle = itemView.findViewById<AppCompatTextView>(R.id.tv_tooltipPositionTitle)
        val ivTooltipPin = itemView.findViewById<AppCompatImageView>(R.id.pinTooltipPosition)
        val ivTooltipView = itemView.findViewById<AppCompatImageView>(R.id.viewTooltipPosition)
    }

}
