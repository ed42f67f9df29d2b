/*
 * Runs a TensorFlow Lite model through its first input and first output. The input arrives
 * channel-first and is copied into a channel-last direct buffer. The input tensor is resized and
 * reallocated only when the shape changes. Input and output buffers are reused across calls only
 * when keepBuffers is set.
 */
package app.ocr

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import org.tensorflow.lite.Interpreter

class TfLiteRunner(
    buffer: MappedByteBuffer, threads: Int = 4, private val keepBuffers: Boolean = false
) : InferenceEngine {
    @JvmField
    val interpreter = Interpreter(buffer, Interpreter.Options().setNumThreads(threads))

    /**
     * The shape last given to the interpreter; a new shape triggers resizeInput and
     * allocateTensors.
     */
    private var lastShape: IntArray? = null

    private var inputBuffer: ByteBuffer? = null

    private var outputBuffer: ByteBuffer? = null

    override fun infer(input: FloatArray, shape: IntArray): Pair<FloatArray, IntArray> {
        val dims = when (shape.size) {
            0 -> emptyList<Int>()
            1 -> listOf(shape[0])
            else -> shape.toList()
        }
        // The shape is read as batch, channels, height, width and reordered, e.g. [1, 3, 32, 100]
        // becomes [1, 32, 100, 3], so it needs four entries.
        val tensorShape = intArrayOf(dims[0], dims[2], dims[3], dims[1])
        if (!tensorShape.contentEquals(lastShape)) {
            interpreter.resizeInput(0, tensorShape)
            interpreter.allocateTensors()
            lastShape = tensorShape
        }
        // Four bytes per float.
        val capacity = input.size * 4
        var ib = inputBuffer
        if (ib == null || ib.capacity() < capacity) {
            ib = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder())
            inputBuffer = ib
        }
        // Read after any reallocation, so the size matches the current shape.
        val maxBytes = interpreter.getOutputTensor(0).numBytes()
        var ob = outputBuffer
        if (ob == null || ob.capacity() < maxBytes) {
            ob = ByteBuffer.allocateDirect(maxBytes).order(ByteOrder.nativeOrder())
            outputBuffer = ob
        }
        ib.clear()
        // Copy the channel-first input into the interpreter's channel-last layout.
        ib.asFloatBuffer().run {
            val n = dims[2] * dims[3]
            for (batch in 0 until dims[0]) for (pixel in 0 until n) for (channel in 0 until dims[1]) {
                // For each batch, pixel and channel in that order; with 3 channels, pixel 5 of
                // batch 0 takes the values at 5, n+5 and 2n+5.
                put(input[channel * n + batch * dims[1] * n + pixel])
            }
        }
        // A buffer reused from an earlier, larger call may exceed capacity, so the limit marks the
        // end of this input.
        ib.limit(capacity)
        ob.clear()
        interpreter.runForMultipleInputsOutputs(arrayOf(ib), mapOf(0 to ob))
        val outputShape = interpreter.getOutputTensor(0).shape()
        var output = FloatArray(outputShape.fold(1) { a, b -> a * b })
        // Reading starts at the buffer's beginning; the float count comes from the output shape,
        // not from the buffer's capacity.
        ob.rewind()
        ob.asFloatBuffer().get(output)
        if (outputShape.size == 4) {
            // The channel-last output is copied into the channel-first order of the shape returned
            // below: value c of pixel p in batch b moves to (b * channels + c) * plane + p.
            val plane = outputShape[1] * outputShape[2]
            val channels = outputShape[3]
            val channelLast = output
            output = FloatArray(channelLast.size) { i ->
                channelLast[(i / (channels * plane) * plane + i % plane) * channels + i / plane % channels]
            }
        }
        if (!keepBuffers) {
            inputBuffer = null
            outputBuffer = null
        }
        val outShape = when (outputShape.size) {
            // x,h,w,y -> x,y,h,w
            4 -> intArrayOf(outputShape[0], outputShape[3], outputShape[1], outputShape[2])
            else -> outputShape
        }
        return output to outShape
    }
}
