/*
 * Holds a list result: a marker, the item's styled runs and an indent flag.
 */
package app.ocr

class MarkedList(
    val marker: String, val items: List<TextRun>, val indented: Boolean, val node: LayoutNode?
) : LoadResult() {
    override fun getLayoutNode() = node
}
