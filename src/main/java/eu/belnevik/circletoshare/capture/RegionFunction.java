/*
 * Callback in the scroll capture chain that carries the whole region-scroll context:
 * ScrollCapture, AliveCheck, follow-up Callback, Region, a maximum count, a float threshold,
 * insets, bounds and a direction. Both constructors take these same nine values. The one that
 * starts with the ScrollCapture sets kind 1, and the one that starts with the Callback sets kind
 * 0. Kind 0 expects a Bitmap and calls frameReady, while kind 1 expects a Boolean and calls
 * scrollDragEnded, each with all stored values.
 */
package eu.belnevik.circletoshare.capture;

import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Rect;

public final class RegionFunction implements functions.Callback {
  public final int kind;
  public final ScrollCapture scroll;
  public final functions.AliveCheck supplier;
  public final functions.Callback transform;
  public final ScrollCapture.Region region;
  public final int maxCount;
  public final float threshold;
  public final Insets insets;
  public final Rect bounds;
  public final ScrollCapture.Direction direction;

  public RegionFunction(
      ScrollCapture scroll,
      functions.AliveCheck supplier,
      functions.Callback transform,
      ScrollCapture.Region region,
      int maxCount,
      float threshold,
      Insets insets,
      Rect bounds,
      final ScrollCapture.Direction direction
  ) {
    super();
    this.kind = 1;
    this.scroll = scroll;
    this.supplier = supplier;
    this.transform = transform;
    this.region = region;
    this.maxCount = maxCount;
    this.threshold = threshold;
    this.insets = insets;
    this.bounds = bounds;
    this.direction = direction;
  }

  public RegionFunction(
      functions.Callback transform,
      ScrollCapture scroll,
      ScrollCapture.Region region,
      int maxCount,
      float threshold,
      Insets insets,
      Rect rect,
      functions.AliveCheck supplier,
      ScrollCapture.Direction direction
  ) {
    super();
    this.kind = 0;
    this.transform = transform;
    this.scroll = scroll;
    this.region = region;
    this.maxCount = maxCount;
    this.threshold = threshold;
    this.insets = insets;
    // The rect parameter lands in bounds, the same field the other constructor fills from its
    // bounds parameter.
    this.bounds = rect;
    this.supplier = supplier;
    this.direction = direction;
  }

  @Override
  public final Object invoke(Object value) {
    switch (kind) {
      case 0: {
        Bitmap bitmap = (Bitmap) value;
        functions.AliveCheck check = this.supplier;
        return ScrollCapture.frameReady(transform, this.scroll, this.region, this.maxCount, this.threshold, this.insets, this.bounds, check, this.direction, bitmap);
      }
      default: {
        // Unboxing a null value here throws before scrollDragEnded is reached.
        boolean completed = (Boolean) value;
        ScrollCapture capture = scroll;
        Insets frameInsets = insets;
        Rect frameBounds = bounds;
        ScrollCapture.Direction scrollDirection = direction;
        return ScrollCapture.scrollDragEnded(capture, supplier, transform, region, maxCount, threshold, frameInsets, frameBounds, scrollDirection, completed);
      }
    }
  }
}
