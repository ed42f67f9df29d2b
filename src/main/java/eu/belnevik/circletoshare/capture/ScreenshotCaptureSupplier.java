/*
 * Defers capturing one page: calling a runs ScreenshotAccessibilityService.capturePage with the
 * stored page index, service and ScrollCapture. ScreenshotTask in mode 0 casts its supplier to
 * this type before passing it to startCapture.
 */
package eu.belnevik.circletoshare.capture;

import g1.a_2;

public final class ScreenshotCaptureSupplier implements a_2 {
    public final int pageIndex;
    public final ScreenshotAccessibilityService service;
    public final ScrollCapture capture;

    public ScreenshotCaptureSupplier(int pageIndex, ScreenshotAccessibilityService screenshotAccessibilityService, ScrollCapture scrollCapture) {
        this.pageIndex = pageIndex;
        this.service = screenshotAccessibilityService;
        this.capture = scrollCapture;
    }

    @Override
    public final Object a() {
        ScreenshotAccessibilityService screenshotAccessibilityService = this.service;
        ScrollCapture scrollCapture = this.capture;
        return ScreenshotAccessibilityService.capturePage(this.pageIndex, screenshotAccessibilityService, scrollCapture);
    }
}
