/*
 * Two-argument callback that binds a ScrollCapture and a direction. It passes them with its
 * AliveCheck and Callback arguments to startScrollCapture for kind 0, or to continueScrollCapture
 * for any other kind.
 */
package eu.belnevik.circletoshare.capture;

public final class DirectionCallback implements functions.BiCallback {
  public final int kind;
  public final ScrollCapture capture;
  public final ScrollCapture.Direction direction;

  public DirectionCallback(
      ScrollCapture capture,
      ScrollCapture.Direction direction,
      int kind
  ) {
    super();
    this.kind = kind;
    this.capture = capture;
    this.direction = direction;
  }

  @Override
  public final Object invoke(Object first, Object second) {
    int kind = this.kind;
    // Both casts happen before the switch, so every kind expects the same argument types.
    functions.AliveCheck check = (functions.AliveCheck) first;
    functions.Callback callback = (functions.Callback) second;
    switch (kind) {
      case 0:
        return ScreenshotAccessibilityService.startScrollCapture(this.capture, this.direction, check, callback);
      default:
        return ScreenshotAccessibilityService.continueScrollCapture(this.capture, this.direction, check, callback);
    }
  }
}
