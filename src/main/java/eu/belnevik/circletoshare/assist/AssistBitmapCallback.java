/*
 * Hands a bitmap to one of two owners, chosen by mode: 0 goes to AssistSession.handleBitmap and
 * any other mode goes to ScreenshotAccessibilityService.handleBitmap, with value passed along. The
 * owner must match the mode, or the cast in c throws ClassCastException.
 */
package eu.belnevik.circletoshare.assist;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;

import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService;

import g1.l_2;

public final class AssistBitmapCallback implements l_2 {
    public final int mode;
    public final int value;
    public final ComponentCallbacks2 owner;

    public AssistBitmapCallback(ComponentCallbacks2 owner, int value, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final Object c(Object obj) {
        int mode = this.mode;
        Bitmap bitmap = (Bitmap) obj;
        switch (mode) {
            case 0:
                return AssistSession.handleBitmap((AssistSession) this.owner, this.value, bitmap);
            default:
                ScreenshotAccessibilityService owner = (ScreenshotAccessibilityService) this.owner;
                return ScreenshotAccessibilityService.handleBitmap(this.value, owner, bitmap);
        }
    }
}
