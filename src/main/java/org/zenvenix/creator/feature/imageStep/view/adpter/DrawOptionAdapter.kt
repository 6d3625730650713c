/*
 * Shows a fixed set of seven drawing-option icons and tints the selected one in the primary colour
 * and the rest white. The drawable resource ids serve as the option values, both for selection and
 * in listener callbacks. The rectangle option is selected at start. Tapping the title or colour
 * option only notifies the listener. Tapping any other option also makes it the selection and
 * rebinds every row.
 */
package org.zenvenix.creator.feature.imageStep.view.adpter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.R

class DrawOptionAdapter(mContext: Context) :
    RecyclerView.Adapter<DrawOptionAdapter.DrawOptionViewHolder>() {
    private val inflater: LayoutInflater =
        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var listener: OnDrawOptionSelectedListener? = null
    private val context: Context = mContext
    /**
     * The array order is the display order. Listeners receive these same R.drawable ids, so they
     * must compare against them.
     */
    private var options: IntArray = intArrayOf(
        R.drawable.ic_ipsdk_circle,
        R.drawable.ic_ipsdk_rectangle,
        R.drawable.ic_ipsdk_rounded_rectangle,
        R.drawable.ic_ipsdk_title,
        R.drawable.ic_ipsdk_blur,
        R.drawable.ic_ipsdk_opacity,
        R.drawable.ic_ipsdk_color_png
    )
    /**
     * Only a value present in options can highlight an icon. Any other value leaves every icon
     * white.
     */
    private var selectedOption: Int = R.drawable.ic_ipsdk_rectangle

    /**
     * Stores the option without rebinding. Callers that change it after binding need to notify the
     * adapter to repaint.
     */
    fun selectOption(option: Int) {
        selectedOption = option
    }

    fun setOptionListener(mOptionListener: OnDrawOptionSelectedListener?) {
        listener = mOptionListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawOptionViewHolder {
        val view = inflater.inflate(R.layout.layout_drawoption_item, parent, false)
        return DrawOptionViewHolder(view)
    }

    @SuppressLint("RecyclerView")
    override fun onBindViewHolder(holder: DrawOptionViewHolder, position: Int) {
        holder.icon.setImageResource(options[position])
        if (selectedOption == options[position]) {
            // SRC_IN keeps the icon's shape from its alpha and replaces its colours with the tint.
            // Both branches set a filter, so a recycled holder never keeps a stale tint.
            holder.icon.setColorFilter(
                ContextCompat.getColor(context, R.color.ilsdk_colorPrimary),
                PorterDuff.Mode.SRC_IN
            )
        } else {
            holder.icon.setColorFilter(
                ContextCompat.getColor(context, R.color.white),
                PorterDuff.Mode.SRC_IN
            )
        }
        holder.itemView.setOnClickListener {
            // The title and colour options are only reported; they do not become the selected
            // option, which keeps showing the shape mode in use.
            if (options[position] == R.drawable.ic_ipsdk_title || options[position] == R.drawable.ic_ipsdk_color_png) {
                listener?.onOptionSelected(options[position])
            } else {
                selectOption(options[position])
                // Reports the id that was just stored. The listener is optional here, so a tap
                // with no listener still updates the highlight.
                listener?.onOptionSelected(selectedOption)
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return options.size
    }

    /**
     * Ids are positions, which stay stable because the option list never changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class DrawOptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var icon: AppCompatImageView
        var background: ConstraintLayout

        init {
            background = itemView.findViewById(R.id.cv_drawOptionItem_background)
            icon = itemView.findViewById(R.id.iv_drawOptionsItem_icon)
        }
    }

    interface OnDrawOptionSelectedListener {
        fun onOptionSelected(option: Int)
    }
}
