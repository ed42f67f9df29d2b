/*
 * Bitmap callback shared by two owners. Kind 0 treats the stored ComponentCallbacks2 as an
 * AssistSession and calls handleBitmap. Any other kind treats it as a
 * ScreenshotAccessibilityService and calls onBitmapCaptured, with the id passed along either way.
 */
package eu.belnevik.circletoshare.assist;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;

import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService;

import functions.Callback;

public final class AssistBitmapFunction implements Callback {
  public final int kind;
  public final int id;
  public final ComponentCallbacks2 context;

  public AssistBitmapFunction(ComponentCallbacks2 callbacks, int id, int kind) {
    super();
    this.kind = kind;
    this.context = callbacks;
    this.id = id;
  }

  @Override
  public final Object invoke(Object value) {
    int kind = this.kind;
    // The cast comes before the switch, so a value that is not a Bitmap fails for every kind.
    Bitmap bitmap = (Bitmap) value;
    switch (kind) {
      case 0:
        return AssistSession.handleBitmap((AssistSession) this.context, this.id, bitmap);
      default: {
        ScreenshotAccessibilityService service = (ScreenshotAccessibilityService) this.context;
        return ScreenshotAccessibilityService.onBitmapCaptured(this.id, service, bitmap);
      }
    }
  }
}
