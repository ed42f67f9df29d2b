/*
 * Finds QR codes in a bitmap too long to decode in one piece. scanSlices cuts overlapping slices
 * along the long side and decodes each twice, once as read and once inverted. decodeSlice
 * turns each result's points into a padded box in whole-bitmap coordinates. Every pass appends to
 * one shared list, also used to drop repeats. Cancellation is checked before each slice and
 * between its two passes.
 */
package app.qr

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.InvertedLuminanceSource
import com.google.zxing.LuminanceSource
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import kotlin.math.roundToInt

abstract class QrScanner {
    companion object {
        val mainHandler = Handler(Looper.getMainLooper())

        /** Scans the bitmap in overlapping slices along its long side, each slice as-is and inverted. */
        fun scanSlices(bitmap: Bitmap, isCancelled: () -> Boolean): ArrayList<QrCode> {
            val width = bitmap.width
            val height = bitmap.height
            val vertical = height >= width
            val length = if (vertical) height else width
            val breadth = if (vertical) width else height
            // A long side up to 4096 is read in one slice; otherwise step is the larger of twice
            // the breadth and 4096 − breadth. Example: 1080×10000 gives max(2160, 3016) = 3016.
            val step = if (length <= 4096) length else maxOf(breadth * 2, 4096 - breadth)
            val results = ArrayList<QrCode>()
            var offset = 0
            while (!isCancelled()) {
                // The last slice may be shorter than step.
                val sliceLength = minOf(step, length - offset)
                val pixels = IntArray(breadth * sliceLength)
                val source = if (vertical) {
                    // The row stride equals the slice's own width, width when vertical and
                    // sliceLength when horizontal, matching the breadth × sliceLength buffer.
                    bitmap.getPixels(pixels, 0, width, 0, offset, width, sliceLength)
                    RGBLuminanceSource(width, sliceLength, pixels)
                } else {
                    bitmap.getPixels(pixels, 0, sliceLength, offset, 0, sliceLength, height)
                    RGBLuminanceSource(sliceLength, height, pixels)
                }
                val offsetX = if (vertical) 0 else offset
                val offsetY = if (vertical) offset else 0
                decodeSlice(source, offsetX, offsetY, results)
                if (isCancelled()) break
                decodeSlice(InvertedLuminanceSource(source), offsetX, offsetY, results)
                // Stops once a slice reaches the far edge.
                if (offset + sliceLength >= length) break
                // Advancing by step − breadth makes neighbouring slices overlap by the breadth, so
                // any span no longer than the breadth lies whole in some slice. Example: 3016 −
                // 1080 gives offsets 0, 1936, 3872 and so on.
                offset = step - breadth + offset
            }
            return results
        }

        fun decodeSlice(
            source: LuminanceSource,
            offsetX: Int,
            offsetY: Int,
            results: ArrayList<QrCode>,
        ) {
            // Catching NotFoundException ends this pass without adding anything.
            val found = try {
                QRCodeMultiReader().decodeMultiple(
                    BinaryBitmap(HybridBinarizer(source)),
                    mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)),
                )!!
            } catch (_: NotFoundException) { return }
            for (result in found) {
                // Results without text are skipped.
                val text = result.text ?: continue
                val points = result.resultPoints
                val bounds: Rect? = if (points != null && points.isNotEmpty()) {
                    var maxX = -Float.MAX_VALUE
                    var minX = Float.MAX_VALUE
                    var minY = Float.MAX_VALUE
                    var maxY = -Float.MAX_VALUE
                    for (point in points) {
                        if (point != null) {
                            minX = minOf(minX, point.x)
                            maxX = maxOf(maxX, point.x)
                            minY = minOf(minY, point.y)
                            maxY = maxOf(maxY, point.y)
                        }
                    }
                    // minX > maxX only when every point was null, so no box is built.
                    if (!(minX > maxX)) {
                        // Pad the box around the finder points by a quarter of its size, at least 16 px.
                        val pad = maxOf(maxOf(maxX - minX, maxY - minY) * 0.25f, 16f)
                        // Example: points spanning 100×80 give pad max(25, 16) = 25. The box is
                        // clamped to 0 and to the source's width and height.
                        Rect(
                            maxOf(0, (minX - pad).roundToInt()),
                            maxOf(0, (minY - pad).roundToInt()),
                            minOf(source.width, (maxX + pad).roundToInt()),
                            minOf(source.height, (maxY + pad).roundToInt()),
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
                // A code without a usable box is never added.
                if (bounds != null) {
                    // Offsetting before the duplicate check compares hits from both passes and
                    // from overlapping slices in the same coordinates.
                    bounds.offset(offsetX, offsetY)
                    // Skip a code already found with the same text around the same spot.
                    if (results.any { prev -> prev.text == text && prev.bounds.contains(bounds.centerX(), bounds.centerY()) }) {
                        continue
                    }
                    results.add(QrCode(text, bounds))
                }
            }
        }
    }
}
