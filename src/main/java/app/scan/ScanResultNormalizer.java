/*
 * Turns decoded code text into a link string, or returns null when the text should not become one.
 * normalize trims the text, rejects it unless it starts with a scheme and a colon, and rejects
 * listed schemes. It then rewrites wrapper forms: a url: or uri: prefix is cut off, urlto:
 * payloads are unwrapped, and smsto: or mmsto: payloads become sms: links. Unwrapped text goes
 * back through normalize, so nested wrappers are peeled off one at a time.
 */
package app.scan;

import app.dispatch.MatchOrBitmap;

import app.card.ScrollshotUtil;

import intrinsics.Intrinsics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ranges.Ranges;

import strings.GroupValues;
import strings.Regex;
import strings.RegexOption;
import strings.Strings;

public abstract class ScanResultNormalizer {
    /**
     * The character after the colon must not be whitespace, so "note: hello" has no scheme and
     * normalize returns null.
     */
    public static final Regex SCHEME_PATTERN = new Regex("^([a-zA-Z][a-zA-Z0-9+.-]*):\\S");

    // Schemes for which no link is returned.
    public static final Set SCHEMES = ScrollshotUtil.setOf(new String[]{"wifi", "mecard", "bizcard", "mebkm", "matmsg", "begin", "file", "content", "javascript", "data"});

    public static final Regex URI_PATTERN;

    public static final Regex URLTO_WITH_SCHEME_PATTERN;
    public static final Regex URLTO_PATTERN;
    public static final Regex SMS_PATTERN;

    /**
     * Returns the trimmed text unchanged when no rule rewrites it, as long as the text has no line
     * break.
     */
    public static final String normalize(String text) {

        Intrinsics.checkNotNullParameter(text, "text");
        String normalized = Strings.trim(text).toString();
        MatchOrBitmap schemeMatch = Regex.find(SCHEME_PATTERN, normalized);
        if (schemeMatch != null) {
            String scheme = (String) ((GroupValues) schemeMatch.groupValues()).get(1);
            if (scheme == null) return null;
            String lowerCase = scheme.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            if (SCHEMES.contains(lowerCase)) return null;
            MatchOrBitmap uriMatch = Regex.find(URI_PATTERN, normalized);
            if (uriMatch != null) {
                Matcher m = (Matcher) uriMatch.matcher;
                String message = normalized.substring(Ranges.until(m.start(), m.end()).last + 1);
                Intrinsics.checkNotNullExpressionValue(message, "substring(...)");
                return normalize(message);
            }
            if (!lowerCase.equals("urlto")) {
                MatchOrBitmap smsMatch = SMS_PATTERN.matchEntire(normalized);
                if (smsMatch == null) {
                    int length = normalized.length();
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            return normalized;
                        }
                        char c = normalized.charAt(i);
                        if (c != '\n' && c != '\r') {
                            i++;
                        } else {
                            return null;
                        }
                    }
                } else {
                    String address = (String) ((GroupValues) smsMatch.groupValues()).get(1);
                    String body = (String) ((GroupValues) smsMatch.groupValues()).get(2);
                    Intrinsics.checkNotNullParameter(address, "<this>");
                    int length2 = address.length();
                    int i2 = 0;
                    while (true) {
                        if (i2 < length2) {
                            char c2 = address.charAt(i2);
                            // A non-blank character shows the address is usable. An address that
                            // is empty or all blank gives null.
                            if (!Character.isWhitespace(c2) && !Character.isSpaceChar(c2)) {
                                String encodedBody;
                                try {
                                    encodedBody = URLEncoder.encode(body, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    throw sneakyThrow(e);
                                }
                                Intrinsics.checkNotNullExpressionValue(encodedBody, "encode(...)");
                                // URLEncoder writes spaces as '+', and these are swapped for %20.
                                // "SMSTO:12345:hi there" becomes "sms:12345?body=hi%20there", and
                                // an empty body leaves off the query.
                                String replacedBody = Strings.replace(encodedBody, "+", "%20");
                                if (replacedBody.length() == 0) {
                                    String trimmedAddress2 = Strings.trim(address).toString();
                                    return "sms:" + trimmedAddress2;
                                } else {
                                    String trimmedAddress = Strings.trim(address).toString();
                                    return "sms:" + trimmedAddress + "?body=" + replacedBody;
                                }
                            }
                            i2++;
                        } else {
                            return null;
                        }
                    }
                }
            } else {
                MatchOrBitmap urltoWithScheme = URLTO_WITH_SCHEME_PATTERN.matchEntire(normalized);
                if (urltoWithScheme != null) return normalize((String) ((GroupValues) urltoWithScheme.groupValues()).get(1));
                MatchOrBitmap urltoSimple = URLTO_PATTERN.matchEntire(normalized);
                return urltoSimple != null ? normalize((String) ((GroupValues) urltoSimple.groupValues()).get(2)) : null;
            }
        } else return null;
    }

    // Rethrows a checked exception unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        RegexOption option = RegexOption.IGNORE_CASE;
        Pattern nativePattern = Pattern.compile("^ur[li]:", 66);
        Intrinsics.checkNotNullExpressionValue(nativePattern, "compile(...)");
        URI_PATTERN = new Regex(nativePattern);
        URLTO_PATTERN = new Regex("^urlto:([^:]*):(.*)$", ScrollshotUtil.setOf(new RegexOption[]{option, RegexOption.DOT_MATCHES_ALL}));
        URLTO_WITH_SCHEME_PATTERN = new Regex("^urlto:(?:.*?:)??([a-zA-Z][a-zA-Z0-9+.-]*://.*)$", ScrollshotUtil.setOf(new RegexOption[]{option, RegexOption.DOT_MATCHES_ALL}));
        // The address stops at the first colon or question mark, and DOT_MATCHES_ALL lets the body
        // span several lines.
        SMS_PATTERN = new Regex("^(?:sms|mms)to:([^:?]*):(.*)$", ScrollshotUtil.setOf(new RegexOption[]{option, RegexOption.DOT_MATCHES_ALL}));
    }
}
