/*
 * Holds one piece of text and the inline style flags that apply to all of it.
 */
package app.ocr

/**
 * A run of text with its inline style: bold, italic and/or inline code.
 */
data class TextRun(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
) {
    override fun toString(): String = "Run(text=$text, bold=$bold, italic=$italic, code=$code)"
}
