/*
 * A single Runnable type that carries a target, an int and a payload, and when run routes them by
 * kind. Kind 0 sends them to a BundleLoader's callback, kind 1 to AssistSession.onScreenshot, and
 * kind 2 or any other kind to ScreenshotAccessibilityService.deliverScreenshot.
 */
package app.assist;

import android.graphics.Bitmap;

import eu.belnevik.circletoshare.assist.AssistSession;
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService;

import java.io.Serializable;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final int value;
    public final Object target;
    public final Object payload;

    public DispatchTask(Object o, int val, Object payload, int kind) {
        this.kind = kind;
        this.target = o;
        this.value = val;
        this.payload = payload;
    }

    /**
     * This constructor always builds a kind 2 task, so the task goes to deliverScreenshot.
     */
    public DispatchTask(int val, ScreenshotAccessibilityService target, Bitmap payload) {
        this.kind = 2;
        this.value = val;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                BundleLoader loader = (BundleLoader) this.target;
                ResultCallback callback = loader.callback;
                // The payload is cast back to Serializable, which matches what BundleLoader.post
                // passes in.
                callback.onResult(this.value, (Serializable) this.payload);
                break;
            case 1:
                AssistSession.onScreenshot(((AssistSession) this.target), value, ((Bitmap) this.payload));
                break;
            case 2:
            // Unknown kinds also take the screenshot service path, so the target must then be a
            // ScreenshotAccessibilityService or the cast fails.
            default:
                ScreenshotAccessibilityService service = (ScreenshotAccessibilityService) this.target;
                ScreenshotAccessibilityService.deliverScreenshot(this.value, service, (Bitmap) this.payload);
                break;
        }
    }
}
