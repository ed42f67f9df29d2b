package app.ocr

import app.ui.SwitchFunction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The TFLite models can't run on the JVM, so stand-in engines give their outputs at the
 * InferenceEngine seam: the detector scores dark pixels as text, and the recogniser emits
 * frames whose best classes are H, H, blank, I, blank, I: CTC keeps one H and both I.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ImageAnalyzerTest {
    private val detector = object : InferenceEngine {
        override fun infer(input: FloatArray, shape: IntArray): Pair<FloatArray, IntArray> {
            val plane = shape[2] * shape[3]
            return FloatArray(plane) { if (input[it] < 0f) 1f else 0f } to intArrayOf(1, 1, shape[2], shape[3])
        }
    }

    private val recognizer = object : InferenceEngine {
        val frames = intArrayOf(1, 1, 0, 2, 0, 2)
        override fun infer(input: FloatArray, shape: IntArray): Pair<FloatArray, IntArray> {
            val out = FloatArray(frames.size * 4)
            frames.forEachIndexed { t, c -> out[t * 4 + c] = 0.9f }
            return out to intArrayOf(1, frames.size, 4)
        }
    }

    @Test
    fun detectedLineIsDecodedWithItsBox() {
        // A dark bar on white, rows 40 to 59 and columns 30 to 169, as one line of text.
        val grid = IntGrid(200, 100, IntArray(200 * 100) { i -> if (i / 200 in 40 until 60 && i % 200 in 30 until 170) 0 else 0xFFFFFF })
        @Suppress("UNCHECKED_CAST")
        (OcrEngineLoader.runners as MutableList<Map<Int, InferenceEngine>>).add(mapOf(640 to recognizer, 1280 to recognizer))
        val engine = ImageAnalyzer(listOf(LoaderEntry(960, 960, detector)),
            SwitchFunction(2, RuntimeEnvironment.getApplication()), arrayListOf("", "H", "I", " "))
        val line = engine.process(grid) { false }.nonEmptyLines().single()
        assertEquals("HII", line.text)
        assertEquals(0.9f, line.score, 0.001f)
        assertEquals(true, line.left < 30f && line.right > 169f && line.top < 40f && line.bottom > 59f)
        OcrEngineLoader.runners.clear()
    }
}
