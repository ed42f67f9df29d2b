/*
 * Holds one node of a layout tree: tag, bounds, text, flags, role, class name, confidence and
 * child nodes, with helpers that look for images and text.
 */
package app.ocr

class LayoutNode(
    val tag: String,
    val bounds: BoundingBox,
    val text: String?,
    val hidden: Boolean,
    val clickable: Boolean,
    val role: String?,
    val className: String?,
    val extra: List<*>?,
    val confidence: Float,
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
    fun hasText(): Boolean = children.any {
        it.text?.isNotBlank() == true || it.hasText()
    }
}
