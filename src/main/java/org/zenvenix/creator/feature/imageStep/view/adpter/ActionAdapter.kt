/*
 * Shows a list of action models as cards, each with an icon, a label and a background colour that
 * marks the selected action. Selection is kept as an actionName string, not a position, starting
 * at "none". It changes through setCta or a tap. A tap reports the model to the listener and
 * rebinds every row, so only rows whose name matches the new selection are highlighted. The type
 * string decides whether the icon is drawn as image content or as the view background.
 */
package org.zenvenix.creator.feature.imageStep.view.adpter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.ActionModel

class ActionAdapter
(mContext: Context, actionModel: List<ActionModel>, type: String) :
    RecyclerView.Adapter<ActionAdapter.ActionViewHolder>() {
    private val inflater: LayoutInflater =
        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    var actionModels: List<ActionModel>
    // Compared by name with each model's actionName. With the initial "none", no row is
    // highlighted unless a model carries that exact name.
    private var selectedAction: String? = "none"
    private var listener: OnActionSelectedListener? = null
    var type: String = ""
    private val context: Context

    init {
        this.actionModels = actionModel
        this.type = type
        this.context = mContext
    }

    // Only stores the name. Rows already on screen keep their old colours until the adapter is
    // notified or they are rebound.
    fun setCta(cta: String?) {
        selectedAction = cta
    }

    fun setActionListener(mActionListener: OnActionSelectedListener?) {
        listener = mActionListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
        val view = inflater.inflate(R.layout.action_items, parent, false)
        return ActionViewHolder(view)
    }

    @SuppressLint("RecyclerView")
    override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
        val model: ActionModel = actionModels[position]
        // When type is "action", the drawable becomes the image content. Any other type clears the
        // content first, so a recycled holder shows no leftover icon, and then sets the drawable
        // as the background, which fills the view's bounds.
        if (type == "action") {
            holder.image.setImageDrawable(context.resources.getDrawable(model.actionImage))
        } else {
            holder.image.setImageDrawable(null)
            holder.image.background = context.resources.getDrawable(model.actionImage)
        }
        holder.name.text = model.actionLabel
        if (model.actionName == selectedAction) {
            holder.cardView.setCardBackgroundColor(context.resources.getColor(R.color.ilsdk_colorPrimary))
        } else {
            holder.cardView.setCardBackgroundColor(context.resources.getColor(R.color.ilsdk_secondary_text_color))
        }
        // setActionListener must have been called before a row can be tapped, because the listener
        // is dereferenced with !!. The new name is stored first, so the full rebind paints the
        // tapped row in the primary colour and all others in the secondary colour.
        holder.itemView.setOnClickListener {
            selectedAction = actionModels[position].actionName
            listener!!.onActionSelected(actionModels[position])
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return actionModels.size
    }

    // Ids are the positions themselves, so an item's id changes whenever the list order changes.
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    // Looks up the card, image and label once per inflated row.
    class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: AppCompatTextView
        var image: AppCompatImageView
        var cardView: CardView

        init {
            cardView = itemView.findViewById(R.id.cv_background)
            image = itemView.findViewById(R.id.action_image)
            name = itemView.findViewById(R.id.action_name)
        }
    }

    interface OnActionSelectedListener {
        fun onActionSelected(actionModel: ActionModel?)
    }

    fun reset() {}
}
