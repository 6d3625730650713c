/*
 * Shows colours from an int array as round swatches and draws a ring around any swatch equal to
 * the selected colour. The selected colour starts as opaque red and can be set with
 * setSelectedColor. A tap reports the colour to the listener, makes it the selection and rebinds
 * all rows, so the ring moves to the tapped swatch. The background colour resource fills the space
 * inside the ring. It stays a transparent colour unless a nonzero backColor is passed.
 */
package org.zenvenix.creator.feature.imageStep.view.adpter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.R
import org.zenvenix.creator.util.CommonUtil

class ColorAdapter
(mContext: Context, backColor: Int, colors: IntArray) :
    RecyclerView.Adapter<ColorAdapter.ColorViewHolder>() {
    inner class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var cardView: CardView
        var outerView: LinearLayout

        init {
            cardView = itemView.findViewById(R.id.cv_colorItem)
            outerView = itemView.findViewById(R.id.outer_view)
        }
    }

    private val inflater: LayoutInflater =
        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var listener: OnColorSelectedListener? = null
    private val colors: IntArray
    // Matched against array entries by plain int equality, so it must be an ARGB value, not a
    // resource id. "#FF0000" parses to 0xFFFF0000.
    private var selectedColor: Int = Color.parseColor("#FF0000")
    // Holds a resource id, not a colour value; it is resolved with getColor only when a ring is
    // drawn.
    private var backgroundColor: Int = R.color.ipsdk_color_transparent
    private val context: Context

    init {
        this.context = mContext
        this.colors = colors

        // Zero means no resource was given and keeps the transparent default. Any other value must
        // be a colour resource id, because it is later passed to getColor.
        if (backColor != 0) {
            backgroundColor = backColor
        }
    }

    fun setSelectedColor(color: Int) {
        selectedColor = color
    }

    fun setListener(mColorListener: OnColorSelectedListener?) {
        listener = mColorListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val view = inflater.inflate(R.layout.color_item_layout, parent, false)
        return ColorViewHolder(view)
    }

    @SuppressLint("RecyclerView")
    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        // Each bind builds a fresh oval filled with this position's colour. Drawables are never
        // shared between rows.
        val gradientDrawable = GradientDrawable()
        gradientDrawable.setColor(colors.get(position))
        gradientDrawable.shape = GradientDrawable.OVAL
        // Drops the inner circle added by an earlier bind of a recycled holder, so each row holds
        // exactly one child.
        holder.outerView.removeAllViews()
        holder.outerView.gravity = Gravity.CENTER
        val outerParams = FrameLayout.LayoutParams(
            CommonUtil.dpToPx(context, 45),
            CommonUtil.dpToPx(context, 45)
        )
        holder.outerView.setLayoutParams(outerParams)
        val view = LinearLayout(context)
        var viewParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        view.background = gradientDrawable
        // Setting the radius to half the side turns the card into a circle. For example, a side of
        // 90 px gives a radius of 45 px.
        holder.cardView.radius = (outerParams.height / 2.0f)

        // The selected color gets a ring around a slightly smaller inner circle
        if (selectedColor == colors.get(position)) {
            // The ring is a 4 px stroke in the swatch colour around an oval filled with the
            // background colour. The inner circle shrinks from 45 dp to 40 dp, which leaves a band
            // of background between the ring and the swatch.
            val gradientDrawableOut = GradientDrawable()
            gradientDrawableOut.setStroke(4, colors.get(position))
            gradientDrawableOut.shape = GradientDrawable.OVAL
            gradientDrawableOut.setColor(context.getResources().getColor(backgroundColor))
            holder.outerView.setBackground(gradientDrawableOut)
            viewParams = FrameLayout.LayoutParams(
                CommonUtil.dpToPx(context, 40),
                CommonUtil.dpToPx(context, 40)
            )
        } else {
            // A recycled holder or the swatch selected before loses its ring.
            holder.outerView.setBackground(null)
        }
        // Unselected swatches keep MATCH_PARENT params and fill the whole 45 dp outer view.
        view.layoutParams = (viewParams)
        holder.outerView.addView(view)
        holder.cardView.elevation = 10f

        // setListener must be called before any tap, because the listener is dereferenced with !!.
        // The full rebind is what removes the ring from the previously selected swatch.
        holder.itemView.setOnClickListener {
            listener!!.onColorSelected(colors.get(position))
            this.selectedColor = colors.get(position)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return colors.size
    }

    // Ids equal positions; the colour array is fixed at construction.
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    interface OnColorSelectedListener {
        fun onColorSelected(color: Int)
    }

    fun reset() {}
}
