/*
 * Lets an ItemTouchHelper reorder step rows by vertical drag only, and passes each move, the start
 * of a drag and the drop to the step list adapter. Long-press dragging and swiping are both off,
 * so a drag must be started from code, for example with ItemTouchHelper.startDrag.
 */
package GarroNia.OPEN_BRACE

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListAdapter

class StepListDragCallback(val stepListAdapter: ICSDKStepListAdapter) : ItemTouchHelper.Callback() {
    var dragging = false

    override fun isLongPressDragEnabled(): Boolean {
        // Long-press dragging is disabled
        return false
    }
    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Allow drag only (up/down)
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        return makeMovementFlags(dragFlags, 0) // Flags = Drag, None = Swipe
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // ItemTouchHelper calls this as the dragged row passes each neighbour. Dragging from
        // position 2 to 4 usually gives moveStep(2, 3) and then moveStep(3, 4). Returning true
        // tells the helper that the move took place.
        stepListAdapter.moveStep(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Not used (swipe disabled)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // This fires for any state that is not idle; with swiping off, that state is dragging.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is ICSDKStepListAdapter.StepViewHolder) {
            stepListAdapter.onDragStarted(viewHolder)
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // This runs once the row is released, so the adapter learns the final order once per drag
        // rather than once per move.
        super.clearView(recyclerView, viewHolder)
        if (viewHolder is ICSDKStepListAdapter.StepViewHolder) {
            stepListAdapter.notifyStepOrderChanged(viewHolder)
        }
    }
}
