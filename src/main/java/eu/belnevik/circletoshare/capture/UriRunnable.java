/*
 * Runnable that passes a text and a Uri on with the service when run. Kind 0 calls the static
 * deliverUri, and any other kind passes the same three values to deliverResult.
 */
package eu.belnevik.circletoshare.capture;

import android.net.Uri;

public final class UriRunnable implements Runnable {
  public final int kind;
  public final ScreenshotAccessibilityService service;
  public final String text;
  public final Uri uri;

  public UriRunnable(ScreenshotAccessibilityService service, String text, Uri uri, int kind) {
    super();
    this.kind = kind;
    this.service = service;
    this.text = text;
    this.uri = uri;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        ScreenshotAccessibilityService.deliverUri(service, this.text, uri);
        return;
      default: {
        String text = this.text;
        ((ScreenshotAccessibilityService.Companion) null).deliverResult(service, text, uri);
      }
    }
  }
}
