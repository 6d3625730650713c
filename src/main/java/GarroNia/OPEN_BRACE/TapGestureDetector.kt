/*
 * Forwards single taps, long presses and double taps from Android's GestureDetector to a
 * GestureEventListener, without passing on the MotionEvent.
 */
package GarroNia.OPEN_BRACE

import android.view.GestureDetector
import android.view.MotionEvent

class TapGestureDetector(private val gestureEventListener: GestureEventListener) :
    GestureDetector.SimpleOnGestureListener() {
    /**
     * Because this listener also handles double taps, GestureDetector calls this only after no
     * second tap follows; returning true marks the event consumed.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        gestureEventListener.onSingleTap() // Handle single tap
        return true
    }

    override fun onLongPress(e: MotionEvent) {
        gestureEventListener.onLongPress() // Handle long press
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        gestureEventListener.onDoubleTap() // Handle double tap
        return true
    }

    interface GestureEventListener {
        fun onSingleTap()
        fun onLongPress()
        fun onDoubleTap()
    }
}
