/*
 * Holds a mutable line of OCR words with its top and bottom, left and right edges, mean word height,
 * character count, shading and bullet flags and average character width. toText joins the words into one string.
 */
package app.ocr

import kotlin.math.roundToInt

class WordLine(@JvmField var top: Float, var bottom: Float) {
    var right = 0f
    var left = 0f
    var height = 0f
    var charCount = 0
    var shaded = false
    var bulleted = false
    var charWidth = 0f
    val words = ArrayList<OcrLine>()

    /** Joins the words, optionally padding each gap with one space per character width. */
    fun toText(insertSpaces: Boolean): String = buildString {
        // words must not be empty here.
        val first = words[0]
        append(first.text)
        for (i in 1 until words.size) {
            val x = words[i].left - words[i - 1].right
            val n = if (insertSpaces) {
                // Example: a 25-unit gap with charWidth 10 rounds 2.5 up to 3 spaces; touching or
                // overlapping words still get one.
                maxOf(1, (x / charWidth).roundToInt())
            } else 1
            append(" ".repeat(n))
            append(words[i].text)
        }
    }
}
