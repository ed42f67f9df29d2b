/*
 * Two-argument callback whose behaviour is fixed by which constructor built it. The
 * service-and-bitmap constructor sets mode 0, which crops through cropToSide using the stored rect
 * and bitmap plus the given Rect and Side. The ScrollCapture-and-Direction constructor sets mode
 * 1, which calls runScroll with the given action and capture-more callbacks. Each mode therefore
 * always finds target and extra holding the types it casts them to.
 */
package eu.belnevik.circletoshare.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.chips.Side;

import g1.a_2;
import g1.l_2;
import g1.p_2;

public final class ScreenshotCombiner implements p_2 {
    public final int mode;
    public final Object target;
    public final Object extra;
    public final Rect rect;

    public ScreenshotCombiner(Rect rect, ScrollCapture scrollCapture, ScrollCapture.Direction direction) {
        this.mode = 1;
        this.rect = rect;
        this.target = scrollCapture;
        this.extra = direction;
    }

    public ScreenshotCombiner(ScreenshotAccessibilityService screenshotAccessibilityService, Rect rect, Bitmap bitmap) {
        this.mode = 0;
        this.target = screenshotAccessibilityService;
        this.rect = rect;
        this.extra = bitmap;
    }

    @Override
    public final Object b(Object obj, Object obj2) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                Rect rect = (Rect) obj;
                Side side = (Side) obj2;
                return ScreenshotAccessibilityService.cropToSide((ScreenshotAccessibilityService) this.target, this.rect, (Bitmap) this.extra, rect, side);
            default:
                a_2 actionListener = (a_2) obj;
                l_2 captureMoreListener = (l_2) obj2;
                ScrollCapture scrollCapture = (ScrollCapture) this.target;
                ScrollCapture.Direction direction = (ScrollCapture.Direction) this.extra;
                return ScreenshotAccessibilityService.runScroll(this.rect, scrollCapture, direction, actionListener, captureMoreListener);
        }
    }
}
