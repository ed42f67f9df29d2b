/*
 * Groups a list of rectangles with the screen width and height they belong to.
 */
package app.crop

import android.graphics.Rect

data class SnapBounds(
    val rects: List<Rect>,
    val screenWidth: Int,
    val screenHeight: Int,
)
