/*
 * Tints a drawable resource with one colour. SRC_IN keeps the drawable's shape and alpha and
 * paints every visible pixel in the given colour; a null from getDrawable passes straight through.
 */
package org.zenvenix.creator.restapi.model

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

object DrawingUtils {

    /**
     * A copy of the drawable filled with the given colour, so other users of the same drawable
     * keep their own colour.
     */
    fun getOrgColorDrawable(context: Context, @DrawableRes drawableRes: Int, color: Int): Drawable? {
        val drawable = ContextCompat.getDrawable(context, drawableRes)?.mutate()
        drawable?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        return drawable
    }
}
