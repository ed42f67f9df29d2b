/*
 * Runnable that performs one copy-text scan. It calls TextRecognizer.recognizeText with this
 * task's frame, selection and tree request, and polls the scan's cancelled flag while doing so. It
 * then posts the resulting blocks to the dispatcher on the main thread. Any failure becomes an
 * empty list, so a scan that is not cancelled still gets a delivery, even if it is empty.
 */
package app.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import app.qr.ScanJob
import app.ui.ActionDispatcher
import java.util.concurrent.CancellationException

/**
 * Runs the OCR scan for "Copy text": finds the text in the selection of the frame and turns it into blocks, then
 * hands the result back on the main thread through [target], unless [job] was cancelled by then.
 *
 * @param context used to load the OCR engine.
 * @param bitmap the captured frame.
 * @param selection the selection rectangle in `bitmap` coordinates; text outside it is ignored.
 * @param treeRequest the view tree of the screen being fetched, if any.
 * @param showWorking posted while still waiting for the tree; removed once the tree is there.
 * @param job identifies this scan; no result is delivered once it is cancelled.
 * @param target receives the recognised text blocks.
 */
internal class CopyTextTask(
        private val context: Context,
        private val bitmap: Bitmap,
        private val selection: Rect,
        private val treeRequest: ResultHolder?,
        private val showWorking: Runnable,
        private val job: ScanJob,
        private val target: ActionDispatcher,
) : Runnable {
    override fun run() {
        val blocks =
            try {
                // The lambda is the recognizer's cancellation check, which it hands to the OCR
                // engine's detect so detection can see when this scan has been cancelled.
                TextRecognizer.recognizeText(context, bitmap, selection, treeRequest, showWorking) { job.cancelled }
            } catch (e: CancellationException) {
                // Cancelled: stay silent.
                emptyList()
            } catch (e: Throwable) {
                // Other errors are logged and treated as no text, so the target still receives an
                // empty result.
                Log.w(TextRecognizer.TAG, "copy text failed", e)
                emptyList()
            }
        // A cancelled scan posts nothing, not even the empty list left by a failure.
        if (!job.cancelled) {
            TextRecognizer.mainHandler.post {
                target(blocks)
            }
        }
    }
}
