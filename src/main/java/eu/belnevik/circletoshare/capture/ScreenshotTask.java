/*
 * Runs one of two capture jobs, chosen by mode. Mode 0 starts a capture through startCapture,
 * reading supplier as a ScreenshotCaptureSupplier, first as the service, second as a p_2 and
 * payload as a Rect. Any other mode calls ScrollCapture.beginStart, reading first as a
 * FrameSignature, second as an l_2 and payload as a Bitmap. Rect and Bitmap are both Parcelable,
 * so one field carries either.
 */
package eu.belnevik.circletoshare.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcelable;

import g1.a_2;
import g1.l_2;
import g1.p_2;

public final class ScreenshotTask implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Parcelable payload;
    public final a_2 supplier;
    public final ScrollCapture capture;

    public ScreenshotTask(a_2 actionListener, Object first, Object second, ScrollCapture scrollCapture, Parcelable parcelable, int mode) {
        this.mode = mode;
        this.supplier = actionListener;
        this.first = first;
        this.second = second;
        this.capture = scrollCapture;
        this.payload = parcelable;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ScreenshotAccessibilityService.startCapture((ScreenshotCaptureSupplier) this.supplier, (ScreenshotAccessibilityService) this.first, (p_2) this.second, this.capture, (Rect) this.payload);
                return;
            default:
                ScrollCapture scrollCapture = this.capture;
                FrameSignature frameSignature = (FrameSignature) this.first;
                l_2 captureMoreListener = (l_2) this.second;
                ScrollCapture.beginStart(this.supplier, frameSignature, captureMoreListener, scrollCapture, (Bitmap) this.payload);
                return;
        }
    }
}
