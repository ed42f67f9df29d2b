/*
 * Recognizes text for every line box across all groups, flattened into one index space, and caches
 * each decoded line in results. recognizeLines decodes only the requested lines not yet cached. It
 * spreads them over the calling thread and up to two tasks on engine.executor, each with its own
 * model map from engine.modelsForWorker, and then adds the elapsed time and line count to engine counters.
 * decodeLine scales a line to height 48, picks a model width, runs it and greedy-decodes the CTC
 * output.
 */
package app.ocr

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class LineRecognizer(
    val engine: ImageAnalyzer,
    groups: ArrayList<LineGroup>,
    val cancelCheck: () -> Boolean,
) {
    val pairs: ArrayList<Pair<LineGroup, FloatArray>> = ArrayList()
    val boxes: ArrayList<FloatArray>
    val results: Array<OcrLine?>

    /**
     * pairs, boxes and results share the same index for each line.
     */
    init {
        for (g in groups) {
            for (b in g.rois) {
                pairs.add(g to b)
            }
        }
        boxes =
            ArrayList<FloatArray>(pairs.size).apply {
                for (pair in pairs) {
                    add(pair.first.mapToSource(pair.second))
                }
            }
        results = arrayOfNulls(pairs.size)
    }

    fun nonEmptyLines(): ArrayList<OcrLine> =
        recognizeLines(boxes.indices.toList())
            .filter { it.text.isNotBlank() }
            .toCollection(ArrayList())

    fun recognizeLines(indices: List<Int>): ArrayList<OcrLine> {
        val wanted = indices.toSet()
        // Duplicate indices collapse through the set, and already decoded lines are reused.
        val missing = wanted.filter { results[it] == null }
        if (missing.isNotEmpty()) {
            val startInference = System.nanoTime()
            val engine = engine
            val threads =
                if (engine.executor != null && missing.size >= 8) {
                    3
                } else {
                    1
                }
            // each worker takes every threads-th line from its own offset, the caller takes offset 0
            val futures =
                (1 until threads).map { worker ->
                    engine.executor!!.submit(
                        Runnable {
                            for (j in worker until missing.size step threads) {
                                decodeLine(missing[j], engine.modelsForWorker(worker) as Map<Int, InferenceEngine>)
                            }
                        },
                    )
                }
            // With 10 missing lines, the caller decodes 0, 3, 6 and 9, worker 1 decodes 1, 4 and
            // 7, and worker 2 decodes 2, 5 and 8.
            for (j in 0 until missing.size step threads) {
                decodeLine(missing[j], engine.modelsForWorker(0) as Map<Int, InferenceEngine>)
            }
            for (future in futures) {
                try {
                    future.get()
                } catch (e: ExecutionException) {
                    // Unwraps the worker's exception, such as a CancellationException, so the
                    // caller sees the original.
                    throw e.cause ?: e
                }
            }
            engine.recognitionNanos.addAndGet(System.nanoTime() - startInference)
            engine.linesRead.addAndGet(missing.size)
        }
        // Every requested result is filled by now, otherwise an exception was thrown above.
        return indices.map { results[it]!! }.toCollection(ArrayList())
    }

    fun decodeLine(
        i: Int,
        map: Map<Int, InferenceEngine>,
    ) {
        // Cancellation is checked before each line, so a long batch stops between lines.
        if (cancelCheck.invoke()) throw CancellationException()
        val (g, b) = pairs[i]
        val x = b[0].toInt()
        val y = b[1].toInt()
        val width = max(1, b[2].toInt() - x)
        val height = max(1, b[3].toInt() - y)
        // A 200 by 40 box gives ceil(48 * 200 / 40) = 240, so with model widths 320 and 640 the
        // 320-wide model is chosen.
        val targetWidth = ceil(48f * width / height).toInt()
        // smallest model width that fits the line, else the widest one
        val modelWidth = map.keys.sorted().firstOrNull { it >= targetWidth } ?: map.keys.max()
        val input = ImageAnalyzer.toFloatArray(g.source, x, y, width, height, min(modelWidth, targetWidth), 48, modelWidth, 48)
        val (scores, shape) = map.getValue(modelWidth).infer(input, intArrayOf(1, 3, 48, modelWidth))
        // The output has shape [1, time, cols] and is stored row by row in scores.
        val time = shape[1]
        val cols = shape[2]
        var prev = -1
        var confSum = 0f
        var kept = 0
        val text =
            buildString {
                for (t in 0..<time) {
                    var argmax = 0
                    var confidence = -1f
                    for (j in 0..<cols) {
                        val element = scores[t * cols + j]
                        if (element > confidence) {
                            confidence = element
                            argmax = j
                        }
                    }
                    // Blank class 0, a repeat of the previous frame's class, and indices past the
                    // key list are all dropped. Because prev also records blanks, a blank between
                    // two equal classes lets that character appear twice.
                    if (argmax != 0 && argmax != prev && argmax < engine.characters.size) {
                        append(engine.characters[argmax])
                        confSum += confidence
                        kept += 1
                    }
                    prev = argmax
                }
            }
        // The mean of the kept frames' top scores, or 0 when no character was emitted.
        val confidence = if (kept != 0) confSum / kept else 0f
        val box = boxes[i]
        results[i] = OcrLine(box[0], box[1], box[2], box[3], text, confidence)
    }
}
