/*
 * A ProgressBar that tints its indeterminate drawable with the accent colour; every constructor,
 * whatever XML or style arguments it gets, ends by applying the same tint.
 */
package org.zenvenix.creator.feature.videoTrimmer

import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.widget.ProgressBar
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import org.zenvenix.creator.R

class CustomProgress : ProgressBar {

    constructor(context: Context) : super(context) {
        setTintColor(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setTintColor(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setTintColor(context)
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        setTintColor(context)
    }

    private fun setTintColor(context: Context) {
        // MULTIPLY scales each pixel's colour by the accent colour, so white areas take the accent
        // and black stays black; only the indeterminate drawable is tinted.
        indeterminateDrawable.setColorFilter(ContextCompat.getColor(context, R.color.ilsdk_color_accent), PorterDuff.Mode.MULTIPLY)
    }
}
