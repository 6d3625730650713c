/*
 * Shows the thumbnails, tracks which one is selected, and forwards taps and drags to the gallery.
 * The selection is an index into this adapter's list, highlighted through isSelected when items
 * are bound. Every list change except a drag move redraws the whole strip. During a drag, each
 * swap is made here first and then mirrored to the gallery through ImageMoveListener, so the two
 * lists stay in the same order.
 */
package GarroNia.OPEN_BRACE

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.Collections
import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.ImageItemData

/**
 * Thumbnail strip of the image-step gallery. It keeps its own copy of the list: the gallery
 * changes its list and this adapter side by side. A tap shows that image in the pager, a long
 * press starts dragging it to another place.
 */
class HorizontalImageAdapter(
    private val context: Context,
    private val actionListener: ImageActionListener,
    private val moveListener: ImageMoveListener
) : RecyclerView.Adapter<HorizontalImageAdapter.ImageViewHolder>() {

    /**
     * Filled by copying the passed lists, so later changes to the caller's list are not seen here.
     */
    private val images = ArrayList<ImageItemData>()
    /**
     * Can point past the end, or be -1 once the list is emptied. Binding only compares positions
     * with it, so an out-of-range value simply highlights nothing.
     */
    private var selectedPosition = 0

    fun selectItem(position: Int) {
        selectedPosition = position
        // Rebinds every item, since any of them may gain or lose the highlight.
        notifyDataSetChanged()
    }

    fun addImages(imageList: ArrayList<ImageItemData>) {
        images.addAll(imageList)
        notifyDataSetChanged()
    }

    /**
     * The selection is not reset, so the previous index carries over to the new list.
     */
    fun setImages(imageList: ArrayList<ImageItemData>) {
        images.clear()
        addImages(imageList)
    }

    fun insertImage(item: ImageItemData, position: Int) {
        // The selection keeps its index, so inserting at or before it moves the highlight onto a
        // different image.
        images.add(position, item)
        notifyDataSetChanged()
    }

    fun insertImages(position: Int, imageList: ArrayList<ImageItemData>) {
        images.addAll(position, imageList)
        // The first inserted image becomes selected; for example, adding three images at position
        // 4 selects index 4.
        selectedPosition = position
        notifyDataSetChanged()
    }

    fun removeImage(position: Int) {
        images.removeAt(position)
        // Clamps to the new last index. With three images and the last one selected, removing it
        // selects index 1; emptying the list leaves -1.
        if (selectedPosition >= images.size) selectedPosition = images.size - 1
        notifyDataSetChanged()
    }

    /** Called by StepDragCallback while a thumbnail is dragged over another one. */
    fun onItemMove(from: Int, to: Int) {
        // Swaps rather than removes and reinserts, so for a jump of several places the images in
        // between keep their slots.
        Collections.swap(images, from, to)
        notifyItemMoved(from, to)
        // The gallery must apply the same swap to its own list, or the pager and the strip drift
        // apart.
        moveListener.moveImage(from, to)
    }

    fun onItemSelected(holder: ImageViewHolder) {
        // Dims the dragged thumbnail; onItemCleared restores full opacity.
        holder.itemView.alpha = 0.6f
    }

    /** The dropped image becomes the one shown. */
    fun onItemCleared(holder: ImageViewHolder) {
        holder.itemView.alpha = 1f
        // adapterPosition is read after the drop, so it is the thumbnail's final place.
        actionListener.setCurrentPage(holder.adapterPosition)
        selectItem(holder.adapterPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder =
        ImageViewHolder(LayoutInflater.from(context).inflate(R.layout.ipsdk_horizontal_image_item, parent, false))

    @SuppressLint("RecyclerView")
    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val item = images[position]
        // Uri.parse accepts both file Uris and plain paths, and both yield a filesystem path,
        // which the loader then decodes as a file.
        Uri.parse(item.imagePath).path?.let { ImageLoader.loadImage(context, holder.image, File(it)) }
        holder.progress.visibility = if (item.isImageUploading) View.VISIBLE else View.GONE
        // The highlight is the item view's selected state.
        holder.itemView.isSelected = position == selectedPosition
        // The listeners read adapterPosition at tap time, because notifyItemMoved moves holders
        // without rebinding them, which would leave the bound position stale.
        holder.itemView.setOnClickListener {
            actionListener.setCurrentPage(holder.adapterPosition)
            selectItem(holder.adapterPosition)
        }
        holder.itemView.setOnLongClickListener {
            // Returning true consumes the long press, so no click follows it.
            actionListener.startDragHolder(holder)
            true
        }
    }

    override fun getItemCount(): Int = images.size

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: AppCompatImageView = itemView.findViewById(R.id.iv_thumbnail)
        val progress: ProgressBar = itemView.findViewById(R.id.pb_thumbnail_upload)
    }

    interface ImageActionListener {
        fun setCurrentPage(currentPosition: Int)
        fun startDragHolder(viewHolder: ImageViewHolder?)
    }

    interface ImageMoveListener {
        fun moveImage(from: Int, to: Int)
    }
}
