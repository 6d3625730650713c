package GarroNia.OPEN_BRACE

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class StepDragCallback(val imageAdapter: HorizontalImageAdapter):
    ItemTouchHelper.Callback(){
    var dragEnabled: Boolean = false

    /**
     * Drags must be started explicitly, for example through ItemTouchHelper.startDrag, because
     * long press no longer starts one.
     */
    override fun isLongPressDragEnabled(): Boolean = false // Disable automatic long press behavior

    override fun isItemViewSwipeEnabled(): Boolean = false // Disable swipe

    /**
     * Defines the movement flags for an item.
     * Only horizontal dragging (left/right) is allowed; swiping is disabled.
     */
    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // Drag flags allow left and right only. Swipe flags are 0, so onSwiped is never triggered.
        val dragFlags = ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0)
    }

    /**
     * Called when an item is moved from its original position to the target position.
     * We update the data in the Adapter here.
     */
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Returning true tells ItemTouchHelper the move was accepted. The adapter must reorder its
        // data and notify the change, or the view and data drift apart.
        imageAdapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        return true
     }

    /**
     * Called when an item is swiped. Swiping is disabled, so nothing happens here.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    /**
     * Called when a drag starts. Notifies the adapter of the selected item.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // When the state returns to idle, viewHolder is null. Only the start of a drag or swipe
        // reaches the adapter here.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            (viewHolder as? HorizontalImageAdapter.ImageViewHolder)?.let {
                imageAdapter.onItemSelected(it)
            }
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    /**
     * Called when an item interaction is complete. Notifies the adapter that the item was released.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // clearView runs when the drag ends or is cancelled. super resets the view's translation
        // before the adapter is told the item was released.
        super.clearView(recyclerView, viewHolder)
        (viewHolder as? HorizontalImageAdapter.ImageViewHolder)?.let {
            imageAdapter.onItemCleared(it)
        }
    }
}
