/*
 * Supplies one value from a ScreenshotAccessibilityService when a is called: mode 0 returns
 * supplyState, 1 returns supplyResult, and any other mode returns supplyDefault. The service is
 * read at call time, so the result reflects its state then.
 */
package eu.belnevik.circletoshare.capture;

import g1.a_2;

public final class ScreenshotStateSupplier implements a_2 {
    public final int mode;
    public final ScreenshotAccessibilityService service;

    public ScreenshotStateSupplier(ScreenshotAccessibilityService screenshotAccessibilityService, int mode) {
        this.mode = mode;
        this.service = screenshotAccessibilityService;
    }

    @Override
    public final Object a() {
        int mode = this.mode;
        ScreenshotAccessibilityService screenshotAccessibilityService = this.service;
        switch (mode) {
            case 0:
                return ScreenshotAccessibilityService.supplyState(screenshotAccessibilityService);
            case 1:
                return ScreenshotAccessibilityService.supplyResult(screenshotAccessibilityService);
            default:
                return ScreenshotAccessibilityService.supplyDefault(screenshotAccessibilityService);
        }
    }
}
