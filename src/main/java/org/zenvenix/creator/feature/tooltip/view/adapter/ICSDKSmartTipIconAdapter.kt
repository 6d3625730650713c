/*
 * Lists a fixed set of five smart-tip icons by drawable name and keeps one of them highlighted as
 * the selection. Each row turns its name into a drawable id and loads that into the row image. A
 * tap stores the name as selectedIcon, reports it to listener and rebinds every row so the
 * highlight moves.
 */
package org.zenvenix.creator.feature.tooltip.view.adapter

import GarroNia.OPEN_BRACE.ImageLoader
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.R
import org.zenvenix.creator.util.CommonUtil

class ICSDKSmartTipIconAdapter(private val context: Context, onSelectedIcon: OnIconSelectedListener, private var selectedIcon: String?) :
    RecyclerView.Adapter<ICSDKSmartTipIconAdapter.IconViewHolder>() {

    var listener: OnIconSelectedListener = onSelectedIcon

    private val icons: Array<String> = arrayOf(
        "ic_smarttip_1",
        "ic_smarttip_2",
        "ic_smarttip_3",
        "ic_smarttip_4",
        "ic_smarttip_5"
    )

    interface OnIconSelectedListener {
        fun onIconSelected(image: String?)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.icsdk_smarttip_icon_layout, parent, false)
        return IconViewHolder(view)
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val icon = icons[position]
        val iconId = CommonUtil.getDrawableId(context,icon)

        ImageLoader.loadIcon(context,iconId,holder.ivSmartTipView)

        // Apply highlight only if the icon is selected
        if (selectedIcon == icon) {
            holder.llSmartipIconBorder.setBackgroundResource(R.drawable.icsdk_drawable_smattip_selected)
        } else {
            holder.llSmartipIconBorder.background = null
        }

        holder.itemView.setOnClickListener{
            selectedIcon = icon
            listener.onIconSelected(selectedIcon)
            // Rebinding the whole list is what removes the highlight from the row that was
            // selected before.
            notifyDataSetChanged()
        }

    }

    override fun getItemCount(): Int {
        return icons.size
    }

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llSmartipIconBorder = itemView.findViewById<LinearLayout>(R.id.llSmartipIcon)
        val ivSmartTipView = itemView.findViewById<AppCompatImageView>(R.id.iv_smarttip_icon)

    }

}
