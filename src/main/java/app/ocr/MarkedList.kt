/*
 * Holds a list result: a marker, nested load results and an indent flag.
 */
package app.ocr

class MarkedList(
    val marker: String, val items: List<LoadResult>, val indented: Boolean, override val node: LayoutNode
) : LoadResult()
