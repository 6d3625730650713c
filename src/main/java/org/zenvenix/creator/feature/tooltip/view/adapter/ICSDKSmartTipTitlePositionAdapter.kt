/*
 * Shows four fixed rows (left, right, top, bottom) for choosing where a tooltip sits, styling each
 * row from the shared selectedPosition, smartTipEnablePosition and isEnableAll state.
 * onBindViewHolder sets each row's icon and title, colors it in one of two ways depending on
 * isFromDuctTape, and then enables or dims it. Tapping a row stores it as selectedPosition,
 * reports it through PositionSelectListener and rebinds every row so the highlight moves.
 * setEnabledAndNotify also rebinds every row after switching all of them on or off.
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
import org.zenvenix.creator.util.CommonUtil

/*Use to select duct tap view direction position.*/
class ICSDKSmartTipTitlePositionAdapter(
    private var context: Context,
    var onSelectedPosition: PositionSelectListener,
    private var selectedPosition: String?,
    var smartTipEnablePosition: HashMap<String, Boolean>,
    var isFromDuctTape: Boolean = false,
    var isEnableAll: Boolean = true
) : RecyclerView.Adapter<ICSDKSmartTipTitlePositionAdapter.PositionViewHolder>() {

    /**
     * Row order follows this array, and each entry is also the key looked up in
     * smartTipEnablePosition and compared with selectedPosition.
     */
    private var positions = arrayOf("left", "right", "top", "bottom")

    /**
     * Passing false makes the enable check in onBindViewHolder fail for every row, so all rows
     * become disabled and dimmed whatever smartTipEnablePosition holds. The full rebind applies
     * this to rows already on screen.
     */
    fun setEnabledAndNotify(isEnable: Boolean) {
        isEnableAll = isEnable
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PositionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.icsdk_tooltip_position_view, parent, false)
        return PositionViewHolder(view)
    }

    override fun onBindViewHolder(holder: PositionViewHolder, position: Int) {
        val item = positions[position]
        holder.tooltipView.setImageResource(R.drawable.ic_icsdk_smarttip_title_popup)
        holder.pinView.visibility = View.GONE

        // Each row's icon is the popup drawable for the opposite side, so the "left" row shows the
        // _right image and the "top" row shows the _bottom image.
        when (item) {
            "left" -> {
                holder.tooltipView.setImageResource(R.drawable.ic_icsdk_smarttip_title_popup_right)
                holder.titleView.text = context.getString(R.string.icsdk_postion_left)
            }

            "right" -> {
                holder.tooltipView.setImageResource(R.drawable.ic_icsdk_smarttip_title_popup_left)
                holder.titleView.text = context.getString(R.string.icsdk_postion_right)
            }

            "top" -> {
                holder.tooltipView.setImageResource(R.drawable.ic_icsdk_smarttip_title_popup_bottom)
                holder.titleView.text = context.getString(R.string.icsdk_postion_top)
            }

            "bottom" -> {
                holder.tooltipView.setImageResource(R.drawable.ic_icsdk_smarttip_title_popup_top)
                holder.titleView.text = context.getString(R.string.icsdk_postion_bottom)
            }
        }

        // Duct tape mode draws a white icon and shows state through the row background, while the
        // other mode shows the selection only through the icon tint.
        if (isFromDuctTape) {
            holder.tooltipView.setColorFilter(
                ContextCompat.getColor(context, R.color.white),
                PorterDuff.Mode.SRC_IN
            )

            // The checks run in order, so the selected row gets the primary tint even when it is
            // disabled. Example: with {"left": true}, selection "top" and isEnableAll true, top
            // gets the primary color, left the inactive color, and right and bottom the separator
            // color.
            when {
                selectedPosition == item -> {
                    holder.container.background =
                        CommonUtil.getTintedDrawable(
                            context,
                            R.drawable.ipsdk_rounded_corner__background_gray,
                            R.color.ilsdk_colorPrimary
                        )
                }

                smartTipEnablePosition[item] == true && isEnableAll -> {
                    holder.container.background =
                        CommonUtil.getTintedDrawable(
                            context,
                            R.drawable.ipsdk_rounded_corner__background_gray,
                            R.color.ilsdk_icon_inactive_color
                        )
                }

                else -> {
                    holder.container.background =
                        CommonUtil.getTintedDrawable(
                            context,
                            R.drawable.ipsdk_rounded_corner__background_gray,
                            R.color.ilsdk_separator_color
                        )
                }
            }

        } else {
            if (selectedPosition == item) {
                holder.tooltipView.setColorFilter(
                    ContextCompat.getColor(context, R.color.ilsdk_colorPrimary),
                    PorterDuff.Mode.SRC_IN
                )
            } else {
                holder.tooltipView.setColorFilter(
                    ContextCompat.getColor(context, R.color.ilsdk_icon_inactive_color),
                    PorterDuff.Mode.SRC_IN
                )
            }
        }

        // A position is enabled only when its map entry is exactly true and isEnableAll holds, so
        // a missing key gives null and disables the row. Because rows are recycled, the enabled
        // branch resets the icon to full opacity. Android does not deliver clicks to a disabled
        // view, so the listener below fires only on enabled rows.
        if (smartTipEnablePosition[item] == true && isEnableAll) {
            holder.itemView.isEnabled = true
            holder.itemView.isClickable = false
            holder.tooltipView.alpha = 1f
        } else {
            holder.itemView.isEnabled = false
            holder.itemView.isClickable = false
            holder.tooltipView.alpha = 0.3f
            holder.pinView.alpha = 0.3f
        }
        // The new selection is reported first, and then every row is rebound so the old highlight
        // clears and the new one appears.
        holder.itemView.setOnClickListener {
            selectedPosition = item
            onSelectedPosition.onSelected(selectedPosition)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = positions.size

    /**
     * Looks up the row's views once, when the holder is created, so binding does not repeat
     * findViewById.
     */
    class PositionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: LinearLayout = itemView.findViewById(R.id.viewContainer)
        val titleView: AppCompatTextView = itemView.findViewById(R.id.tv_tooltipPositionTitle)
        val pinView = itemView.findViewById<AppCompatImageView>(R.id.pinTooltipPosition)
        val tooltipView = itemView.findViewById<AppCompatImageView>(R.id.viewTooltipPosition)
    }

    /**
     * Receives the key of the tapped row, which is one of the strings in positions.
     */
    interface PositionSelectListener {
        fun onSelected(position: String?)
    }
}
