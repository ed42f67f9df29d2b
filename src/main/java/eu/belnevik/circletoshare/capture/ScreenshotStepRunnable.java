/*
 * Runs one numbered step on a ScreenshotAccessibilityService with the stored value. Mode 0 calls
 * runStep, 1 runScrollStep, 2 runCaptureStep, 3 runFinishStep, and any other mode goes to
 * dispatchCapture on ScreenshotAccessibilityService$awaitShadeCollapsed$1. Each call receives the
 * service first and the value second.
 */
package eu.belnevik.circletoshare.capture;

public final class ScreenshotStepRunnable implements Runnable {
    public final int mode;
    public final int value;
    public final ScreenshotAccessibilityService service;

    public ScreenshotStepRunnable(ScreenshotAccessibilityService screenshotAccessibilityService, int value, int mode) {
        this.mode = mode;
        this.service = screenshotAccessibilityService;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ScreenshotAccessibilityService.runStep(this.service, this.value);
                return;
            case 1:
                ScreenshotAccessibilityService.runScrollStep(this.service, this.value);
                return;
            case 2:
                ScreenshotAccessibilityService.runCaptureStep(this.service, this.value);
                return;
            case 3:
                ScreenshotAccessibilityService.runFinishStep(this.service, this.value);
                return;
            default:
                ScreenshotAccessibilityService$awaitShadeCollapsed$1.dispatchCapture(this.service, this.value);
                return;
        }
    }
}
