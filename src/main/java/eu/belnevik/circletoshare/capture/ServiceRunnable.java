/*
 * Runnable that pairs a ScreenshotAccessibilityService with an id and, when run, passes both to
 * one static step picked by kind. Kinds 0 to 8 call the capture, delayed capture, overlay, overlay
 * cleanup, scroll, frame check, save, share and retry steps in that order. Any other kind calls
 * runCaptureOnUi from the awaitShadeCollapsed helper, and each case returns after its single call.
 */
package eu.belnevik.circletoshare.capture;

public final class ServiceRunnable implements Runnable {
  public final int kind;
  public final ScreenshotAccessibilityService service;
  public final int id;

  public ServiceRunnable(ScreenshotAccessibilityService service, int id, int kind) {
    super();
    this.kind = kind;
    this.service = service;
    this.id = id;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        ScreenshotAccessibilityService.runCaptureStep(service, id);
        return;
      case 1:
        ScreenshotAccessibilityService.runDelayedCapture(service, id);
        return;
      case 2:
        ScreenshotAccessibilityService.runOverlayStep(service, id);
        return;
      case 3:
        ScreenshotAccessibilityService.runOverlayCleanup(service, id);
        return;
      case 4:
        ScreenshotAccessibilityService.runScrollStep(service, id);
        return;
      case 5:
        ScreenshotAccessibilityService.runFrameCheck(service, id);
        return;
      case 6:
        ScreenshotAccessibilityService.runSaveStep(service, id);
        return;
      case 7:
        ScreenshotAccessibilityService.runShareStep(service, id);
        return;
      case 8:
        ScreenshotAccessibilityService.runRetryStep(service, id);
        return;
      default:
        ScreenshotAccessibilityService$awaitShadeCollapsed$1.runCaptureOnUi(service, id);
    }
  }
}
