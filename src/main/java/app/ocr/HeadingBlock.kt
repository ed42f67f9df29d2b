/*
 * Holds a heading with its level and styled runs of text.
 */
package app.ocr

data class HeadingBlock(val text: List<TextRun>, val level: Int) : Block() {
    override fun toString() = "Heading(level=$level, text=$text)"
}
