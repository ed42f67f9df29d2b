/*
 * Packs the arguments for one of three capture jobs into generic slots and runs that job on
 * whatever thread executes it. Each constructor fixes kind and fills first through fifth in its
 * own order. run must cast each slot back using the same mapping its constructor used, or the
 * casts fail. Kind 0 processes a screenshot through ScreenshotStore and posts the outcome to the
 * callback. The other kinds forward to ScrollCapture steps, which take the callback themselves.
 */
package app.capture

import dispatch.ResultMessage
import results.Failure
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import eu.belnevik.circletoshare.capture.ScrollCapture
import eu.belnevik.circletoshare.capture.ScrollPicture
import callbacks.AliveCheck
import callbacks.Callback

class CaptureTask : Runnable {
    /**
     * Picks the job in run: 0 processes a screenshot, 1 runs a scroll step, and any other value
     * joins. The constructors only ever set 0, 1 or 2.
     */
    val kind: Int
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?
    val fifth: Any?
    val callback: Callback

    /**
     * Kind 0 slots hold, in order: context, source bitmap, crop rectangle, share action and the
     * nullable caller.
     */
    constructor(context: Context, sourceBitmap: Bitmap, cropRect: Rect, action: ShareAction, caller: String?, callback: Callback) {
        this.kind = 0
        this.first = context
        this.second = sourceBitmap
        this.third = cropRect
        this.fourth = action
        this.fifth = caller
        this.callback = callback
    }

    /**
     * In kind 1, path goes in fourth and direction in fifth.
     */
    constructor(capture: ScrollCapture, frame: Bitmap, aliveCheck: AliveCheck, callback: Callback, path: List<*>, direction: ScrollCapture.Direction?) {
        this.kind = 1
        this.first = capture
        this.second = frame
        this.third = aliveCheck
        this.callback = callback
        this.fourth = path
        this.fifth = direction
    }

    /**
     * Kind 2 puts capture in third, direction in fourth and path in fifth. run reads them back
     * from those same slots.
     */
    constructor(aliveCheck: AliveCheck, joined: ScrollPicture.Joined, callback: Callback, capture: ScrollCapture, direction: ScrollCapture.Direction?, path: List<*>) {
        this.kind = 2
        this.first = aliveCheck
        this.second = joined
        this.callback = callback
        this.third = capture
        this.fourth = direction
        this.fifth = path
    }

    override fun run() {
        when (kind) {
            0 -> {
                val context = first as Context;
                val sourceBitmap = second as Bitmap;
                val cropRect = third as Rect;
                val action = fourth as ShareAction;
                val caller = fifth as String?;
                val storeResult = ScreenshotStore.screenshotDir;
                // Any Throwable from processing is wrapped in Failure, so a result is posted to
                // the callback whether processing succeeds or fails.
                val screenRefData = try {
                    ScreenshotStore.processScreenshot(context, sourceBitmap, cropRect, action, caller)
                } catch (th: Throwable) {
                    Failure(th)
                };
                // The result is posted with code 3 through ScreenshotStore.mainHandler, not
                // delivered on this worker thread.
                ScreenshotStore.mainHandler.post(ResultMessage(callback, 3, screenRefData));
            }

            1 -> {
                val scrollCapture = first as ScrollCapture;
                val frame2 = second as Bitmap;
                val aliveCheck2 = third as AliveCheck;
                val path2 = fourth as List<*>;
                val direction = fifth as ScrollCapture.Direction?;
                // Nothing is posted here; the callback is passed on to ScrollCapture for it to
                // report.
                ScrollCapture.stepAfterSignature(scrollCapture, frame2, aliveCheck2, callback, path2, direction)
            }

            else -> {
                val aliveCheck3 = first as AliveCheck;
                val capture2 = third as ScrollCapture;
                val joined = second as ScrollPicture.Joined;
                val direction2 = fourth as ScrollCapture.Direction?;
                val path3 = fifth as List<*>;
                // The join result is also reported through the callback passed to ScrollCapture,
                // not by this task.
                ScrollCapture.joinCommitted(aliveCheck3, joined, callback, capture2, direction2, path3)
            }
        }
    }
}
