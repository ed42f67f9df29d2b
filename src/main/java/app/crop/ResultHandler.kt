/*
 * Adapts two differently typed callbacks to one (Any?) -> Any? function. The public constructor
 * that is used fixes kind, and invoke casts target, argument and extra back to the types that
 * constructor took. Kind 1 hands everything to the service's static handler and returns that
 * handler's value.
 */
package app.crop

import android.graphics.Rect
import app.capture.CapturedImage
import app.capture.ScreenshotStore
import app.capture.ShareAction
import eu.belnevik.circletoshare.R
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService
import eu.belnevik.circletoshare.capture.ScrollCapture
import java.io.IOException

/** Callback shared by two call sites: kind 0 runs a share action on a capture result and reports an
 * error message id (or null), kind 1 forwards a scroll-capture outcome to the service. */
class ResultHandler private constructor(
    val kind: Int,
    val callback: () -> Any?,
    val target: Any,
    val argument: Any,
    val extra: Any,
) : (Any?) -> Any? {
    /**
     * Stores the service as target, the capture as argument and the start rect as extra; invoke
     * then expects a ScrollCapture.Outcome.
     */
    constructor(service: ScreenshotAccessibilityService, onFinished: () -> Unit, capture: ScrollCapture, start: Rect) :
        this(1, onFinished, service, capture, start)

    /**
     * isAlive becomes the callback, so once the view is gone no message is shown; invoke then
     * expects a Result<CapturedImage>.
     */
    constructor(isAlive: () -> Boolean, view: CropView2, action: ShareAction, show: (Int?) -> Unit) :
        this(0, isAlive, view, action, show)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? =
        if (kind == 0) {
            val view = target as CropView2
            val action = argument as ShareAction
            val result = arg as Result<CapturedImage>
            // The callback must return a Boolean here; sharing runs only while it is true.
            if (callback() as Boolean) {
                val show = extra as (Int?) -> Unit
                // mapCatching keeps an earlier capture failure, so show gets null on success,
                // crop_share_save_failed for any IOException, and crop_message_error_action for
                // every other failure.
                show(
                    result.mapCatching { ScreenshotStore.shareOrCopy(view.context, action, it) }
                        .fold(
                            onSuccess = { null },
                            onFailure = {
                                if (it is IOException) R.string.crop_share_save_failed else R.string.crop_message_error_action
                            },
                        )
                )
            }
            // Kind 0 always returns Unit.
            Unit
        } else {
            val service = target as ScreenshotAccessibilityService
            ScreenshotAccessibilityService.onScrollCaptureOutcome(service, callback as () -> Unit, argument as ScrollCapture,
                extra as Rect, arg as ScrollCapture.Outcome)
        }
}
