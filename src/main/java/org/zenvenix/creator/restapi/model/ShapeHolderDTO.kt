/*
 * Holds the editor's drawing so it can be stored and restored as JSON. Shape edges only make sense
 * against canvas_width and canvas_height, which stay 0 until the editor sets them. A new holder
 * has no shapes, dimming 150 and white title text. A new shape is a red rectangle (mode 2) with
 * zero size.
 */
package org.zenvenix.creator.restapi.model

import android.graphics.Color

/**
 * The image editor's drawing, kept as the image step's step_settings JSON: the shapes in the
 * coordinates of a canvas canvas_width x canvas_height, the title colour and the dimming of the
 * opacity shapes (0-255).
 */
class ShapeHolderDTO {
    var titleTextColor: TitleTextColor = TitleTextColor()
    var shapeHolders: MutableList<ShapeHolder> = ArrayList()
    var canvas_width: Int = 0
    var canvas_height: Int = 0
    var opacity: Int = 150

    class TitleTextColor {
        var color: Int = Color.WHITE
    }

    /**
     * shapeMode is the editor's mode number: 2 rectangle, 3 circle, 4 rounded rectangle, 5 blur,
     * 7 opacity (an area left clear of the dimming).
     */
    class ShapeHolder {
        var shapeMode: Int = 2
        var color: Int = Color.RED
        var left: Float = 0f
        var top: Float = 0f
        var right: Float = 0f
        var bottom: Float = 0f
        var width: Float = 0f
        var height: Float = 0f
        var tooltipHeight: Float = 0f
    }
}
