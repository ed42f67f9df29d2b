/*
 * Pairs a plain text result with the layout node it came from.
 */
package app.ocr

class TextLeaf(val text: String, override val node: LayoutNode) : LoadResult()
