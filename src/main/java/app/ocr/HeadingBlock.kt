/*
 * Holds a heading with its level and styled runs of text.
 */
package app.ocr

data class HeadingBlock(val level: Int, val text: List<TextRun>) : Block() {
    override fun toString() = "Heading(level=$level, text=$text)"
}
