/*
 * Runs one lifecycle action on a ScreenshotAccessibilityService, chosen by mode: 0 calls runStart,
 * 1 calls runFinish, 2 calls runCancel, and any other value, negative ones included, calls
 * runReset.
 */
package eu.belnevik.circletoshare.capture;

public final class ScreenshotActionRunnable implements Runnable {
    public final int mode;
    public final ScreenshotAccessibilityService service;

    public ScreenshotActionRunnable(ScreenshotAccessibilityService screenshotAccessibilityService, int mode) {
        this.mode = mode;
        this.service = screenshotAccessibilityService;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        ScreenshotAccessibilityService screenshotAccessibilityService = this.service;
        switch (mode) {
            case 0:
                ScreenshotAccessibilityService.runStart(screenshotAccessibilityService);
                return;
            case 1:
                ScreenshotAccessibilityService.runFinish(screenshotAccessibilityService);
                return;
            case 2:
                ScreenshotAccessibilityService.runCancel(screenshotAccessibilityService);
                return;
            default:
                ScreenshotAccessibilityService.runReset(screenshotAccessibilityService);
                return;
        }
    }
}
