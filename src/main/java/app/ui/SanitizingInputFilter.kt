/*
 * Strips characters that MainActivity.isColorChar rejects from text being entered, while keeping
 * composing spans lined up with the shortened text. When every character passes, it returns null,
 * which an InputFilter uses to accept the input unchanged.
 */
package app.ui

import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import eu.belnevik.circletoshare.MainActivity

class SanitizingInputFilter : InputFilter {
    override fun filter(
        sequence: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        destStart: Int,
        destEnd: Int
    ): CharSequence? {
        // Nothing is built until the first rejected character turns up, so clean input costs a
        // single scan.
        for (index in start until end) {
            if (!MainActivity.isColorChar(sequence[index])) {
                val stringBuilder = StringBuilder()
                // One extra slot maps the end position, so a span that ends at end can be
                // translated too.
                val size = end - start + 1
                // offsets[k] is the position in the filtered text of source index start + k
                val offsets = IntArray(size)
                for (j in start until end) {
                    offsets[j - start] = stringBuilder.length
                    if (MainActivity.isColorChar(sequence[j])) {
                        stringBuilder.append(sequence[j])
                    }
                }
                // For example, the source "a#b" with # rejected gives the text "ab" and offsets
                // [0, 1, 1, 2].
                offsets[size - 1] = stringBuilder.length
                val spannableString = SpannableString(stringBuilder)
                if (sequence is Spanned) {
                    val spannedSource: Spanned = sequence
                    for (span in spannedSource.getSpans(start, end, Any::class.java)) {
                        val spanFlags = spannedSource.getSpanFlags(span)
                        // Only composing spans are copied over, and every other span on the source
                        // is left off the replacement.
                        if (spanFlags and Spanned.SPAN_COMPOSING != 0) {
                            // Span bounds are clamped to the filtered range before the lookup, so
                            // a span reaching outside it cannot index past offsets.
                            val spanStart = offsets[
                                    spannedSource.getSpanStart(span).coerceIn(start, end) - start
                            ]
                            val spanEnd = offsets[
                                    spannedSource.getSpanEnd(span).coerceIn(start, end) - start
                            ]
                            // A span whose characters were all removed collapses to zero length
                            // and is skipped.
                            if (spanStart < spanEnd) {
                                spannableString.setSpan(span, spanStart, spanEnd, spanFlags)
                            }
                        }
                    }
                }
                return spannableString
            }
        }
        return null
    }
}
