package eu.belnevik.circletoshare.capture

/**
 * The elements of a frame: the [top] and the fixed chrome extents [fixedTop]/[fixedBottom],
 * along with the element [boxes].
 */
internal class FrameElements(
    val top: Int,
    val fixedTop: Int,
    val fixedBottom: Int,
    val boxes: List<IntArray>,
)
