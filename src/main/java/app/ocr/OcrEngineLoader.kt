/*
 * Builds one shared ImageAnalyzer from app assets: a character list read from a text file, plus
 * three detector models of different input sizes, each run by a TfLiteRunner over a memory-mapped
 * model file. getEngine checks the volatile engine field, then checks it again under a lock, so
 * concurrent first callers share a single load.
 */
package app.ocr

import android.content.Context
import app.ui.SwitchFunction
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.CopyOnWriteArrayList

object OcrEngineLoader {
    @Volatile
    @JvmField
    var engine: ImageAnalyzer? = null
    @JvmField
    val runners: CopyOnWriteArrayList<Map<Int, TfLiteRunner>> = CopyOnWriteArrayList()

    /**
     * Maps only the asset's byte range inside the APK, which needs the asset stored uncompressed
     * for openFd; the mapping stays usable after the channel and descriptor close.
     */
    fun mapAsset(
        context: Context,
        name: String,
    ): MappedByteBuffer {
        val afd = context.assets.openFd("ocr/$name")
        return afd.use {
            FileInputStream(it.fileDescriptor)
                .channel
                .use { channel ->
                    channel.map(
                        FileChannel.MapMode.READ_ONLY,
                        it.startOffset,
                        it.declaredLength,
                    )
                }
        }
    }

    fun getEngine(context: Context): ImageAnalyzer =
        engine ?: synchronized(this) {
            // The application context is used so the cached engine does not keep a shorter-lived
            // context alive.
            engine ?: loadEngine(context.applicationContext).also { engine = it }
        }

    fun loadEngine(context: Context): ImageAnalyzer {
        val characters =
            context.assets.open("ocr/latin_keys.txt").bufferedReader().use {
                it.readLines()
            }

        // The three detectors cover square, wide and tall inputs.
        val models =
            listOf(
                LoaderEntry(960, 960, TfLiteRunner(mapAsset(context, "det960x960.tflite"))),
                LoaderEntry(1920, 960, TfLiteRunner(mapAsset(context, "det1920x960.tflite"))),
                LoaderEntry(960, 1920, TfLiteRunner(mapAsset(context, "det960x1920.tflite"))),
            )

        return ImageAnalyzer(
            models,
            SwitchFunction(2, context),
            // index 0 is the CTC blank, a space follows the listed keys
            ArrayList(listOf("") + characters + " "),
        )
    }
}
