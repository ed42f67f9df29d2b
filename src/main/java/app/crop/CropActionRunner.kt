/*
 * Maps an integer action code to one operation on a CropView2, so one invokable class can serve as
 * the handler for every crop button. Codes 0–2 and 4 cancel or deliver the capture. Code 3 starts
 * text recognition on the crop. Codes 5–7, 9 and 10 forward capture-more and side-tap requests.
 * Code 8 shows the scanning label, 11 opens a QR link and 12 copies QR text; any other code only
 * redraws the selection overlay. Code 3 builds a code-8 runner of its own to show progress.
 */
package app.crop

import android.content.ClipData
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.View
import app.capture.ShareAction
import app.ocr.CopyTextTask
import app.ocr.TextRecognizer
import app.qr.QrContentParser
import app.qr.ScanJob
import app.ui.ActionDispatcher
import app.ui.ScrollshotUtils
import eu.belnevik.circletoshare.R

class CropActionRunner(val view: CropView2, val action: Int) : () -> Unit {
    override fun invoke() {
        when (action) {
            0 -> view.callbacks?.onCancel()
            1 -> view.deliver(ShareAction.SHARE)
            2 -> view.deliver(ShareAction.COPY)
            3 -> view.bitmap?.let { bitmap ->
                val cropRect = view.imageView.cropRect
                // With no crop selected, the whole bitmap is recognised, but the null cropRect
                // itself is still what ActionDispatcher kind 2 receives.
                val crop = cropRect ?: Rect(0, 0, bitmap.width, bitmap.height)
                // A non-null pendingTask means a scan is already running, so a second press does
                // nothing until that job is cleared.
                if (view.pendingTask == null) {
                    view.scanButton.apply {
                        isEnabled = false
                        alpha = 0.5f
                    }
                    val showScanning = CropActionRunner(view, 8)
                    val context = view.context
                    val job = ScanJob()
                    val applicationContext = context.applicationContext
                    // Restart the two-minute idle timer of the shared worker.
                    TextRecognizer.mainHandler.removeCallbacks(TextRecognizer.idleRelease)
                    // Removing before posting keeps at most one idleRelease queued, so each scan
                    // pushes the release back instead of stacking another.
                    TextRecognizer.mainHandler.postDelayed(TextRecognizer.idleRelease, 120000L)
                    val task = CopyTextTask(
                        applicationContext,
                        bitmap,
                        crop,
                        view.treeRequest,
                        { if (!job.cancelled) showScanning() },
                        job,
                        ActionDispatcher(view, 2, cropRect),
                    )
                    TextRecognizer.workerExecutor.execute(task)
                    // The job, not the task, is stored, so the view can cancel the running
                    // recognition through it.
                    view.pendingTask = job
                }
            }
            4 -> view.deliver(ShareAction.SAVE)
            5 -> view.onCaptureMore?.invoke(Direction.ABOVE)
            6 -> view.onCaptureMore?.invoke(Direction.BELOW)
            7 -> view.onCaptureSideways?.invoke()
            8 -> {
                view.removeCallbacks(view.hideQrRunnable)
                view.qrResultLabel.apply {
                    setText(R.string.crop_qr_scanning)
                    visibility = View.VISIBLE
                }
            }
            9 -> view.onSideTapped(Direction.LEFT)
            10 -> view.onSideTapped(Direction.RIGHT)
            11 -> view.pendingResult?.let { result ->
                val url = QrContentParser.parseContent(result.text)
                // A null url means the payload is not an openable link; nothing happens and the
                // overlay stays open.
                if (url != null) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url).normalizeScheme())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // If no activity accepts the intent, the error label replaces the link
                    // button and return leaves invoke without cancelling, so the overlay stays
                    // visible.
                    try { view.context.startActivity(intent) } catch (_: Exception) {
                        view.messageErrorLabel.visibility = View.VISIBLE
                        view.openLinkButton.visibility = View.GONE
                        return
                    }
                    // The overlay closes only after the link was launched.
                    view.callbacks?.onCancel()
                }
            }
            12 -> view.pendingResult?.let { result ->
                val clip = ClipData.newPlainText("qr", result.text)
                ScrollshotUtils.copyToClipboard(view.context, clip, R.string.overlay_text_copied)
                // Copying always closes the overlay.
                view.callbacks?.onCancel()
            }
            else -> view.selectionOverlay.invalidate()
        }
    }
}
