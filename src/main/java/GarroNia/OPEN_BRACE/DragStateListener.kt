/*
 * Reports a drag change for one step row; the holder may be null.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.feature.steplist.view.ICSDKStepListAdapter

interface DragStateListener {
    fun onDragStateChanged(viewHolder: ICSDKStepListAdapter.StepViewHolder?)
}
