/*
 * Runnable that carries five untyped arguments and, on run, casts them for one of three static
 * capture steps chosen by kind. The general constructor stores them by position, while the typed
 * constructor fixes kind 1. Kind 0 calls ScreenTextReader.finishStart, kind 1 calls
 * runScrollCapture on the service, and any other kind calls ScrollCapture.startPicture.
 */
package eu.belnevik.circletoshare.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;

import app.ocr.LayoutNode;
import app.ocr.ResultHolder;

public final class CaptureRunnable implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;
  public final Object third;
  public final Object fourth;
  public final Object rect;

  /**
   * Each slot's meaning depends on kind, so callers must place the types that run casts for that
   * kind in matching positions.
   */
  public CaptureRunnable(Object first, Object second, Object rect, Object third, Object fourth, int kind) {
    super();
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.rect = rect;
    this.third = third;
    this.fourth = fourth;
  }

  public CaptureRunnable(
      CaptureSupplier supplier,
      ScreenshotAccessibilityService service,
      functions.BiCallback callback,
      ScrollCapture capture,
      Rect bounds
  ) {
    super();
    this.kind = 1;
    this.first = supplier;
    this.second = service;
    this.rect = bounds;
    this.third = callback;
    this.fourth = capture;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        ArrayList firstList = (ArrayList) this.third;
        ArrayList secondList = (ArrayList) this.fourth;
        ScreenTextReader.finishStart((ResultHolder) first, (LayoutNode[]) this.second, (Rect) this.rect, firstList, secondList);
        return;
      }
      case 1:
        ScreenshotAccessibilityService.runScrollCapture((CaptureSupplier) first, (ScreenshotAccessibilityService) this.second, (functions.BiCallback) this.third, (ScrollCapture) this.fourth, (Rect) this.rect);
        return;
      default: {
        ScrollCapture capture = (ScrollCapture) this.third;
        FrameSignature signature = (FrameSignature) this.second;
        functions.Callback callback = (functions.Callback) this.rect;
        ScrollCapture.startPicture((functions.AliveCheck) first, signature, callback, capture, (Bitmap) this.fourth);
      }
    }
  }
}
