/*
 * Locates a recognised line inside a longer text, ignoring case and runs of whitespace.
 */
package app.text

/**
 * The offset in [text] where [line] starts when [atStart] is set, else where its last occurrence
 * ends; null when the line is blank or not found.
 */
fun findMatchOffset(text: String, line: String, atStart: Boolean): Int? {
    val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return null
    val pattern = Regex(words.joinToString("\\s+") { Regex.escape(it) }, RegexOption.IGNORE_CASE)
    return if (atStart) pattern.find(text)?.range?.first else pattern.findAll(text).lastOrNull()?.range?.last?.plus(1)
}
