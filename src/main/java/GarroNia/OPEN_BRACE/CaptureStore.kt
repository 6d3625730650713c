/*
 * One eagerly created instance carries the latest screenshot from capture to the editor. A newer
 * capture replaces the old one, and setBitmap(null) clears it.
 */
package GarroNia.OPEN_BRACE

import android.graphics.Bitmap

/**
 * Holds the screenshot the creator service takes when a step is captured, until the step editor
 * that opens next picks it up.
 */
class CaptureStore private constructor() {
    private var screenshot: Bitmap? = null

    fun getBitmap(): Bitmap? = screenshot

    fun setBitmap(bitmap: Bitmap?) {
        screenshot = bitmap
    }

    companion object {
        private val store = CaptureStore()

        /**
         * Never returns null, despite the nullable type.
         */
        @JvmStatic
        fun getInstance(): CaptureStore? = store
    }
}
