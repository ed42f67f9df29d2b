/*
 * Two-argument callback whose mode is fixed by the constructor used. Mode 0 holds bounds, a
 * ScrollCapture and a direction, and forwards an AliveCheck and a Callback to startRegionScroll.
 * Mode 1 holds the service, bounds and a bitmap, and forwards a Rect and a crop Direction to
 * cropToRegion along with those stored values.
 */
package eu.belnevik.circletoshare.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;

public final class CaptureCallback implements functions.BiCallback {
  public final int kind;
  public final Rect rect;
  public final Object owner;
  public final Object extra;

  public CaptureCallback(
      Rect bounds,
      ScrollCapture capture,
      ScrollCapture.Direction direction
  ) {
    super();
    this.kind = 0;
    this.rect = bounds;
    this.owner = capture;
    this.extra = direction;
  }

  public CaptureCallback(
      ScreenshotAccessibilityService service,
      Rect bounds,
      Bitmap bitmap
  ) {
    super();
    this.kind = 1;
    this.owner = service;
    this.rect = bounds;
    this.extra = bitmap;
  }

  @Override
  public final Object invoke(Object first, Object second) {
    switch (kind) {
      case 0: {
        functions.AliveCheck check = (functions.AliveCheck) first;
        functions.Callback callback = (functions.Callback) second;
        ScrollCapture capture = (ScrollCapture) this.owner;
        ScrollCapture.Direction direction = (ScrollCapture.Direction) this.extra;
        return ScreenshotAccessibilityService.startRegionScroll(this.rect, capture, direction, check, callback);
      }
      default: {
        // This rect is the call's own region, passed to cropToRegion next to the bounds stored at
        // construction.
        Rect rect = (Rect) first;
        app.crop.Direction cropDirection = (app.crop.Direction) second;
        return ScreenshotAccessibilityService.cropToRegion((ScreenshotAccessibilityService) this.owner, this.rect, (Bitmap) this.extra, rect, cropDirection);
      }
    }
  }
}
