/*
 * One-argument callback bound to the service. Kind 0 treats the value as a crop Direction for
 * handleDirection, and kind 1 as a ResultUtils for reportSaveResult. Any other kind treats it as
 * an Integer for showErrorAndDismiss, and the last two handlers live in the presentOverlay helper.
 */
package eu.belnevik.circletoshare.capture;

import app.crop.Direction;

import result.ResultUtils;

public final class ServiceFunction implements functions.Callback {
  public final int kind;
  public final ScreenshotAccessibilityService service;

  public ServiceFunction(ScreenshotAccessibilityService service, int kind) {
    super();
    this.kind = kind;
    this.service = service;
  }

  @Override
  public final Object invoke(Object value) {
    int kind = this.kind;
    ScreenshotAccessibilityService service = this.service;
    switch (kind) {
      case 0:
        return ScreenshotAccessibilityService.handleDirection(service, (Direction) value);
      case 1:
        return ScreenshotAccessibilityService$presentOverlay$1.reportSaveResult(service, (ResultUtils) value);
      default:
        return ScreenshotAccessibilityService$presentOverlay$1.showErrorAndDismiss(service, (Integer) value);
    }
  }
}
