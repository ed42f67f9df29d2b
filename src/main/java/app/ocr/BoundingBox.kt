/*
 * An integer rectangle with area and overlap helpers. A box with zero or negative width or height
 * is empty and has area zero, so the intersection of disjoint boxes, which comes out inverted,
 * also has area zero.
 */
package app.ocr

data class BoundingBox(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
) {
    val isEmpty: Boolean get() = right - left <= 0 || bottom - top <= 0

    /**
     * Computed as Long so large widths times heights do not overflow Int.
     */
    fun area(): Long = if (isEmpty) 0 else (right - left).toLong() * (bottom - top)

    fun intersect(other: BoundingBox): BoundingBox = BoundingBox(
        maxOf(left, other.left), maxOf(top, other.top), minOf(right, other.right),
        minOf(bottom, other.bottom)
    )

    fun intersectionArea(other: BoundingBox): Long = intersect(other).area()

    /**
     * An empty box counts as within when its top-left corner lies inside other, edges included;
     * otherwise the share of its area inside other must reach threshold.
     */
    fun isMostlyWithin(other: BoundingBox, threshold: Double): Boolean =
        if (isEmpty) other.left <= left && left <= other.right && other.top <= top &&
                top <= other.bottom else intersectionArea(other) >= threshold * area()

    /**
     * Strict comparisons, so boxes that only touch along an edge do not overlap.
     */
    fun overlaps(other: BoundingBox): Boolean =
        right > other.left && left < other.right && bottom > other.top &&
                top < other.bottom

    override fun toString() = "Box(left=$left, top=$top, right=$right, bottom=$bottom)"
}
