/*
 * Holds a code block's text, printed with the label Code.
 */
package app.ocr

data class CodeBlock(val text: String) : Block() {
    override fun toString() = "Code(text=$text)"
}
