/*
 * Holds a paragraph of styled runs and whether it is indented.
 */
package app.ocr

data class ParagraphBlock(val text: ArrayList<TextRun>, val indent: Boolean) : Block() {
    override fun toString() = "Paragraph(text=$text, indent=$indent)"
}
