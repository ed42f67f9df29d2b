/*
 * Runnable that performs one argument-free action on the stored service, chosen by kind. Kind 0
 * calls runShowOverlay, 1 calls runHideOverlay, 2 calls runResetState, and any other kind calls
 * runFinishCapture.
 */
package eu.belnevik.circletoshare.capture;

public final class ServiceActionRunnable implements Runnable {
  public final int kind;
  public final ScreenshotAccessibilityService service;

  public ServiceActionRunnable(ScreenshotAccessibilityService service, int kind) {
    super();
    this.kind = kind;
    this.service = service;
  }

  @Override
  public final void run() {
    int kind = this.kind;
    ScreenshotAccessibilityService service = this.service;
    switch (kind) {
      case 0:
        ScreenshotAccessibilityService.runShowOverlay(service);
        return;
      case 1:
        ScreenshotAccessibilityService.runHideOverlay(service);
        return;
      case 2:
        ScreenshotAccessibilityService.runResetState(service);
        return;
      default:
        ScreenshotAccessibilityService.runFinishCapture(service);
    }
  }
}
