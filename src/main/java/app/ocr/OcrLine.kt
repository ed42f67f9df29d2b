/*
 * Holds one recognized line: its box in source-grid coordinates, its text and its mean confidence.
 */
package app.ocr

data class OcrLine(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val text: String,
    val score: Float,
)
