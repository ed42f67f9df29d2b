/*
 * AliveCheck that returns whatever ScreenshotAccessibilityService.createScrollStep builds from its
 * kind, service and ScrollCapture; kind is passed through unswitched, so createScrollStep decides
 * its meaning.
 */
package eu.belnevik.circletoshare.capture;

public final class CaptureSupplier implements functions.AliveCheck {
  public final int kind;
  public final ScreenshotAccessibilityService service;
  public final ScrollCapture scroll;

  public CaptureSupplier(int kind, ScreenshotAccessibilityService service, ScrollCapture scroll) {
    super();
    this.kind = kind;
    this.service = service;
    this.scroll = scroll;
  }

  @Override
  public final Object invoke() {
    ScreenshotAccessibilityService service = this.service;
    ScrollCapture scroll = this.scroll;
    return ScreenshotAccessibilityService.createScrollStep(this.kind, service, scroll);
  }
}
