/*
 * Text helpers for lists of TextRun. They escape HTML, join runs either raw or after whitespace
 * merging, and map typographic characters to ASCII. mergeSegments first turns every listed space
 * character into a plain space. It then splits the text into tokens and rebuilds runs: words of
 * equal bold, italic and code style go into one run, and line breaks and spaces are tidied.
 */
package app.ocr

object TextUtils2 {
    /**
     * Tokens are a single newline, a run of spaces or a word; tabs and other listed spaces are
     * already plain spaces when this runs.
     */
    private val tokenPattern = Regex("\n| +|[^ \n]+")

    private val spacePattern = Regex("[ \t\u00a0\u2007\u2009\u200a\u202f\u205f\u3000]+")

    /**
     * The ampersand is replaced first so the entities added after it are not escaped again.
     */
    fun String.escapeHtml(): String =
        replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Each run is merged on its own, so its leading and trailing spaces are dropped: "foo " and
     * "bar" give "foobar".
     */
    fun List<TextRun>.concatInline(): String = joinToString("") { mergeSegments(listOf(it)).concatWords() }

    fun List<TextRun>.concatWords(): String = joinToString("") { it.text }

    /** Drops invisible characters and maps typographic spaces, hyphens and quotes to ASCII. */
    fun String.normalizeSpaces(): String = buildString(length) {
        for (c in this@normalizeSpaces) when (c) {
            '\u00AD', '\u200B', '\u200C', '\u200D', '\u2060', '\uFEFF' -> {}
            '\u00A0', '\u2007', '\u202F', '\u205F', '\u3000', '\u2009', '\u200A' -> append(' ')
            '\u2010', '\u2011' -> append('-')
            '\u2032', '\u2018', '\u2019', '\u201A', '\u201B' -> append('\'')
            '\u2033', '\u201C', '\u201D', '\u201E', '\u201F' -> append('"')
            else -> append(c)
        }
    }

    /**
     * Offsets in the result can differ from offsets in the raw runs, since invisible characters
     * are removed.
     */
    fun List<TextRun>.concatLines(): String = joinToString("") { it.text.normalizeSpaces() }

    /**
     * Collapses runs of whitespace to single spaces, merges neighbouring words of equal style
     * and drops repeated, leading and trailing line breaks.
     */
    fun mergeSegments(segments: List<TextRun>): ArrayList<TextRun> {
        val out = ArrayList<TextRun>()
        var spaceFollows = false
        for (seg in segments) for (m in tokenPattern.findAll(spacePattern.replace(seg.text, " "))) {
            val s = m.value
            val last = out.lastOrNull()
            if (s == "\n") {
                // A newline is kept only after a non-newline run, so leading and repeated breaks
                // disappear.
                if (last != null && last.text != "\n") out.add(TextRun("\n"))
            } else if (s.isBlank()) {
                // A pending space is remembered only after a word; continue skips the reset below.
                spaceFollows = last != null && last.text != "\n"
                continue
            } else {
                val prefix = if (spaceFollows) " " else ""
                // Example: bold "a" then bold " b" merge into "a b"; if " b" were italic it would
                // start a new run " b" with the space as its prefix.
                if (last != null && last.text != "\n" && last.bold == seg.bold &&
                    last.italic == seg.italic && last.code == seg.code
                ) {
                    out[out.size - 1] = last.copy(text = last.text + prefix + s)
                } else {
                    out.add(seg.copy(text = prefix + s))
                }
            }
            spaceFollows = false
        }
        // Trailing line breaks are removed, so the list never ends with one.
        while (out.lastOrNull()?.text == "\n") out.removeAt(out.size - 1)
        return out
    }

}
