/*
 * One-argument function whose kind selects an operation on its stored argument: license text,
 * setting a crop rectangle, OCR runner maps, array reads, or an element's string form.
 */
package app.ui

import android.content.Context
import android.graphics.Rect
import app.crop.CropView2
import app.licenses.LicenseGroup
import app.ocr.OcrEngineLoader
import app.ocr.TfLiteRunner

class SwitchFunction(val kind: Int, val arg: Any) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        return when (kind) {
            0 -> {
                // The argument is an index into the group's license list, and that text is
                // normalized.
                val index = input as Int
                this.arg as LicenseGroup
                MarkdownText.normalizeParagraphs((this.arg.licenses as ArrayList<*>)[index] as String)
            }
            1 -> { this.arg as CropView2; this.arg.imageView.setCropRect(input as Rect); Unit }
            2 -> {
                val context = arg as Context
                val index = input as Int
                val cache = OcrEngineLoader.runners
                var map = cache.getOrNull(index)
                // The list grows under a lock until the index exists. Example: index 2 on an empty
                // list adds three maps, the first with 4 threads and the rest with 2, each mapping
                // 640 and 1280 to a runner on the matching model.
                if (map == null) {
                    // Fills the cache up to the requested index; the first entry gets more threads.
                    map = synchronized(cache) {
                        while (OcrEngineLoader.runners.size <= index) {
                            val threads = if (OcrEngineLoader.runners.isEmpty()) 4 else 2
                            OcrEngineLoader.runners.add(mapOf(
                                640 to TfLiteRunner(OcrEngineLoader.mapAsset(context, "rec640.tflite"), threads, true),
                                1280 to TfLiteRunner(OcrEngineLoader.mapAsset(context, "rec1280.tflite"), threads, true),
                            ))
                        }
                        OcrEngineLoader.runners[index]
                    }
                }
                map
            }
            3 -> {
                this.arg as IntArray
                val index = input as Int
                arg[index]
            }
            // Returns the first value of the float array at that index.
            4 -> {
                this.arg as List<*>
                val index = input as Int
                (arg[index] as FloatArray)[0]
            }
            else -> {
                // An element that is the collection itself prints as (this Collection), and null
                // prints as null.
                if (input === arg) "(this Collection)" else input.toString()
            }
        }
    }
}
