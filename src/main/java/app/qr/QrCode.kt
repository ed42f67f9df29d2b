package app.qr

import android.graphics.Rect

/** A single decoded QR code with its pixel bounds in the scanned bitmap. */
data class QrCode(val text: String, val bounds: Rect)
