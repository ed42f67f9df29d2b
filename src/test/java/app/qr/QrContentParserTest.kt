/*
 * Pins down what QrContentParser.parseContent returns. Link and SMS payloads come back as a link
 * to open. URL wrappers are peeled and what they hold is checked again. Structured data, plain
 * text, several lines and non-web schemes give null.
 */
package app.qr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QrContentParserTest {

    @Test
    fun linkPayloadIsOpenedAsIs() {
        // Surrounding spaces and the trailing newline are trimmed before the check.
        assertEquals("https://example.org/a?b=1", QrContentParser.parseContent("  https://example.org/a?b=1 \n"))
    }

    @Test
    fun wrappersArePeeledAndCheckedAgain() {
        assertEquals("https://example.org", QrContentParser.parseContent("URL:https://example.org"))
        assertEquals("https://example.org/x", QrContentParser.parseContent("urlto:Title:https://example.org/x"))
        // The peeled javascript: scheme is rejected just as it would be unwrapped.
        assertNull(QrContentParser.parseContent("url:javascript:alert(1)"))
    }

    @Test
    fun smsPayloadBecomesSmsLinkWithEncodedBody() {
        // The space becomes %20 and the & becomes %26.
        assertEquals("sms:123?body=hi%20there%26", QrContentParser.parseContent("SMSTO:123:hi there&"))
        assertEquals("sms:123", QrContentParser.parseContent("smsto:123:"))
        // A blank number gives null.
        assertNull(QrContentParser.parseContent("smsto: :hello"))
    }

    @Test
    fun structuredDataAndPlainTextAreNoLinks() {
        assertNull(QrContentParser.parseContent("WIFI:S:home;T:WPA;P:secret;;"))
        assertNull(QrContentParser.parseContent("just some text"))
        assertNull(QrContentParser.parseContent("https://a.example\nhttps://b.example"))
    }
}
