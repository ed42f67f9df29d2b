/*
 * Normalises a QR payload with one recursive function. A scheme outside the blocked set is
 * required first. Wrappers are peeled by calling the function again on what remains, so the scheme
 * check reruns on the inner text. SMS payloads are rewritten, and anything else is returned
 * trimmed if it fits on one line.
 */
package app.qr

import java.net.URLEncoder
import java.util.Locale

/**
 * Turns a raw QR payload into a link that can be opened, or null if it is not one.
 *
 * - A payload with a URI scheme is returned as-is, unless the scheme is in [knownSchemes].
 * - `url:`/`uri:` and `urlto:` wrappers are unwrapped and parsed again.
 * - `smsto:`/`mmsto:` payloads become an `sms:` link with a URL-encoded body.
 * - Payloads without a scheme, or spanning several lines, return null.
 */
abstract class QrContentParser {

    companion object {
        /** A leading RFC 3986 scheme: letter, then letters/digits/`+`/`.`/`-`, then `:`. */
        val schemePattern = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*):\\S")

        /** Schemes of structured data and of local or script content that are never opened as links. */
        val knownSchemes = setOf(
            "wifi", "mecard", "bizcard", "mebkm", "matmsg", "begin", "file", "content", "javascript", "data",
        )

        /** `url:`/`uri:` prefix. */
        val urlPattern = Regex("^ur[li]:", RegexOption.IGNORE_CASE)
        val urltoPattern = Regex("^urlto:([^:]*):(.*)$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val urltoNestedPattern = Regex("^urlto:(?:.*?:)??([a-zA-Z][a-zA-Z0-9+.-]*://.*)$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val smsPattern = Regex("^(?:sms|mms)to:([^:?]*):(.*)$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

        /** Returns the link for [text], or null if it is not a recognised link. */
        fun parseContent(text: String): String? {
            val trimmed = text.trim()

            val scheme = schemePattern.find(trimmed)?.groupValues?.get(1)?.lowercase(Locale.ROOT)
            if (scheme == null || scheme in knownSchemes) return null

            urlPattern.find(trimmed)?.let { return parseContent(trimmed.substring(it.range.last + 1)) }
            if (scheme == "urlto") {
                urltoNestedPattern.matchEntire(trimmed)?.let { return parseContent(it.groupValues[1]) }
                urltoPattern.matchEntire(trimmed)?.let { return parseContent(it.groupValues[2]) }
                // A urlto payload matching neither pattern is rejected.
                return null
            }

            val match = smsPattern.matchEntire(trimmed)
            if (match == null) {
                // Multi-line payloads are rejected.
                if (trimmed.any { it == '\n' || it == '\r' }) return null
                return trimmed
            }
            val phone = match.groupValues[1]
            val message = match.groupValues[2]
            // A blank number yields no link.
            if (phone.isBlank()) return null
            // URLEncoder writes spaces as "+", replaced here by %20. Example: "hi there" to 123
            // gives "sms:123?body=hi%20there".
            val body = URLEncoder.encode(message, "UTF-8").replace("+", "%20")
            val number = phone.trim()
            // An empty message leaves a bare sms: link.
            return if (body.isEmpty()) "sms:$number" else "sms:$number?body=$body"
        }
    }
}
