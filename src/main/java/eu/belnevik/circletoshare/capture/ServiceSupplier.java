/*
 * AliveCheck that reports on the stored service through a static check picked by kind: 0 calls
 * isOverlayAlive, 1 isCaptureAlive, and any other kind isServiceAlive.
 */
package eu.belnevik.circletoshare.capture;

public final class ServiceSupplier implements functions.AliveCheck {
  public final int kind;
  public final ScreenshotAccessibilityService service;

  public ServiceSupplier(ScreenshotAccessibilityService service, int kind) {
    super();
    this.kind = kind;
    this.service = service;
  }

  @Override
  public final Object invoke() {
    int kind = this.kind;
    ScreenshotAccessibilityService service = this.service;
    switch (kind) {
      case 0:
        return ScreenshotAccessibilityService.isOverlayAlive(service);
      case 1:
        return ScreenshotAccessibilityService.isCaptureAlive(service);
      default:
        return ScreenshotAccessibilityService.isServiceAlive(service);
    }
  }
}
