/*
 * Marks one background scan (QR detection or text recognition). Whoever started it sets cancelled
 * when the result is no longer wanted; the scan checks the flag before it delivers.
 */
package app.qr

class ScanJob {
    @Volatile
    @JvmField
    var cancelled = false
}
