/*
 * Packs the arguments for a capture job into generic slots and runs that job on whatever thread
 * executes it. The constructor fixes kind and fills first through fifth. run must cast each slot
 * back using the same mapping, or the casts fail. Kind 0 processes a screenshot through
 * ScreenshotStore and posts the outcome to the callback.
 */
package app.capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect

class CaptureTask : Runnable {
    /**
     * Picks the job in run: 0 processes a screenshot, the only kind the constructor sets.
     */
    val kind: Int
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?
    val fifth: Any?
    val callback: (Any?) -> Any?

    /**
     * Kind 0 slots hold, in order: context, source bitmap, crop rectangle, share action and the
     * nullable caller.
     */
    constructor(context: Context, sourceBitmap: Bitmap, cropRect: Rect, action: ShareAction, caller: String?, callback: (Any?) -> Any?) {
        this.kind = 0
        this.first = context
        this.second = sourceBitmap
        this.third = cropRect
        this.fourth = action
        this.fifth = caller
        this.callback = callback
    }

    override fun run() {
        when (kind) {
            0 -> {
                val context = first as Context;
                val sourceBitmap = second as Bitmap;
                val cropRect = third as Rect;
                val action = fourth as ShareAction;
                val caller = fifth as String?;
                // Any Throwable from processing is wrapped in a failed Result, so a result is posted to
                // the callback whether processing succeeds or fails.
                val result = runCatching {
                    ScreenshotStore.processScreenshot(context, sourceBitmap, cropRect, action, caller)
                };
                // The result is posted through ScreenshotStore.mainHandler, not delivered on this
                // worker thread.
                ScreenshotStore.mainHandler.post { callback(result) };
            }
        }
    }
}
