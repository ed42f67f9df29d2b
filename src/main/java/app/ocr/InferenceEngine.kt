/*
 * Runs a model on a channel-first float tensor and returns the output with its shape.
 */
package app.ocr

interface InferenceEngine {
    fun infer(input: FloatArray, shape: IntArray): Pair<FloatArray, IntArray>
}
