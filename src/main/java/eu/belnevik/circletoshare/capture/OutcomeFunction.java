/*
 * One-argument callback in the scroll capture chain that binds a next Callback, a ScrollCapture,
 * an AliveCheck and a direction. Its three constructors take the same types in different orders,
 * and the order alone fixes kind, so swapping arguments changes which step runs. Kind 0 passes an
 * Outcome to beginAndStepAfterBegin, kind 1 a Bitmap to frameForStep, and kind 2 an Outcome to
 * scrollOutcome.
 */
package eu.belnevik.circletoshare.capture;

import android.graphics.Bitmap;

public final class OutcomeFunction implements functions.Callback {
  public final int kind;
  public final functions.Callback inner;
  public final ScrollCapture.Direction direction;
  public final ScrollCapture scroll;
  /**
   * Holds the AliveCheck despite its name; the Callback to continue with is inner.
   */
  public final functions.AliveCheck callback;

  /**
   * Order callback, direction, scroll, check selects kind 2.
   */
  public OutcomeFunction(
      functions.Callback callback,
      ScrollCapture.Direction direction,
      ScrollCapture scroll,
      functions.AliveCheck check
  ) {
    super();
    this.kind = 2;
    this.inner = callback;
    this.direction = direction;
    this.scroll = scroll;
    this.callback = check;
  }

  /**
   * Order callback, scroll, direction, check selects kind 0.
   */
  public OutcomeFunction(
      functions.Callback inner,
      ScrollCapture scroll,
      ScrollCapture.Direction direction,
      functions.AliveCheck check
  ) {
    super();
    this.kind = 0;
    this.inner = inner;
    this.direction = direction;
    this.scroll = scroll;
    this.callback = check;
  }

  /**
   * Order callback, scroll, check, direction selects kind 1.
   */
  public OutcomeFunction(
      functions.Callback inner,
      ScrollCapture scroll,
      functions.AliveCheck check,
      ScrollCapture.Direction direction
  ) {
    super();
    this.kind = 1;
    this.inner = inner;
    this.scroll = scroll;
    this.callback = check;
    this.direction = direction;
  }

  @Override
  public final Object invoke(Object value) {
    switch (kind) {
      case 0: {
        functions.AliveCheck check = this.callback;
        ScrollCapture.Outcome outcome = (ScrollCapture.Outcome) value;
        functions.Callback next = this.inner;
        ScrollCapture capture = this.scroll;
        return ScrollCapture.beginAndStepAfterBegin(next, direction, capture, check, outcome);
      }
      case 1: {
        ScrollCapture.Direction stepDirection = this.direction;
        Bitmap bitmap = (Bitmap) value;
        return ScrollCapture.frameForStep(inner, scroll, callback, stepDirection, bitmap);
      }
      default: {
        ScrollCapture.Outcome outcome = (ScrollCapture.Outcome) value;
        ScrollCapture capture = scroll;
        return ScrollCapture.scrollOutcome(this.inner, this.direction, capture, callback, outcome);
      }
    }
  }
}
