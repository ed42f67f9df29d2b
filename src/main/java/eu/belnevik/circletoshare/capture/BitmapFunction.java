/*
 * Bitmap callback that binds a ScrollCapture, an AliveCheck and a follow-up Callback. Constructor
 * argument order fixes kind. Putting the transform first gives kind 0, which hands the bitmap to
 * beginWithFrame, and putting the scroll first gives kind 1, which hands it to shotReceived.
 */
package eu.belnevik.circletoshare.capture;

import android.graphics.Bitmap;

public final class BitmapFunction implements functions.Callback {
  public final int kind;
  public final ScrollCapture scroll;
  public final functions.AliveCheck supplier;
  public final functions.Callback transform;

  public BitmapFunction(
      functions.Callback transform,
      ScrollCapture scroll,
      functions.AliveCheck supplier
  ) {
    super();
    this.kind = 0;
    this.transform = transform;
    this.scroll = scroll;
    this.supplier = supplier;
  }

  public BitmapFunction(
      ScrollCapture scroll,
      functions.AliveCheck supplier,
      functions.Callback transform
  ) {
    super();
    this.kind = 1;
    this.scroll = scroll;
    this.supplier = supplier;
    this.transform = transform;
  }

  @Override
  public final Object invoke(Object value) {
    int kind = this.kind;
    // Cast before the switch, so both kinds require a Bitmap value.
    Bitmap bitmap = (Bitmap) value;
    switch (kind) {
      case 0: {
        ScrollCapture capture = this.scroll;
        functions.Callback next = this.transform;
        return ScrollCapture.beginWithFrame(capture, bitmap, this.supplier, next);
      }
      default:
        return ScrollCapture.shotReceived(this.scroll, bitmap, this.supplier, this.transform);
    }
  }
}
