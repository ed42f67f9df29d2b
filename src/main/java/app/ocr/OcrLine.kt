/*
 * Holds one recognized line: its box in source-grid coordinates, its text and its mean confidence.
 */
package app.ocr

data class OcrLine(
    @JvmField val left: Float,
    @JvmField val top: Float,
    val right: Float,
    @JvmField val bottom: Float,
    val text: String,
    val score: Float,
)
