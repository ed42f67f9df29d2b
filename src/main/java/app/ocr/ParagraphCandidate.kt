/*
 * A paragraph line found in the layout tree, with its styled runs, text size, parent node and
 * bounds; buildBlocks joins back-to-back candidates of one parent that lie close together.
 */
package app.ocr

class ParagraphCandidate(
    val runs: List<TextRun>, val textSize: Float, val parent: LayoutNode?, val bounds: BoundingBox, val node: LayoutNode
) : LoadResult() {
    override fun getLayoutNode() = node
}
