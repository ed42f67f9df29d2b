/*
 * Pairs a plain text result with the layout node it came from.
 */
package app.ocr

class TextLeaf(val text: String, val node: LayoutNode?) : LoadResult() {
    override fun getLayoutNode() = node
}
