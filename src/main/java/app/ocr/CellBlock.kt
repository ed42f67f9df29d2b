/*
 * A heading found in the layout tree: its runs, its level when the node names one, the node's
 * height and text size, from which buildBlocks derives a missing level.
 */
package app.ocr

class CellBlock(
    val items: List<TextRun>, val level: Int?, val height: Int, val textSize: Float, val node: LayoutNode
) : LoadResult() {
    override fun getLayoutNode() = node
}
