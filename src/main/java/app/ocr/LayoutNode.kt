/*
 * Holds one node of a layout tree: tag, bounds, text, flags, role, class name, text size and
 * child nodes, with helpers that look for images and text.
 */
package app.ocr

class LayoutNode(
    val tag: String,
    val bounds: BoundingBox,
    val text: String?,
    val isHeading: Boolean,
    val isClickable: Boolean,
    val role: String,
    val className: String,
    val spans: List<StyleRange>?,
    val textSize: Float,
    val children: ArrayList<LayoutNode>
) {
    /**
     * A node counts as an image by either its role or its tag.
     */
    fun isImage() = role == "image" || role == "graphic" || role == "img" ||
            tag == "Image" || tag == "ImageView"

    /**
     * Looks only at descendants, recursing through them; the node's own text is not checked.
     */
    val hasText: Boolean get() = children.any {
        it.text?.isNotBlank() == true || it.hasText
    }
}
