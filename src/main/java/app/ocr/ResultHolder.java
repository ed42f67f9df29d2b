/*
 * Passes one span list to waiters: setResult stores it, or null if cancelled, then releases the
 * single-count latch.
 */
package app.ocr;

import java.util.concurrent.CountDownLatch;

public final class ResultHolder {
    public volatile boolean cancelled;
    public volatile SpanList result;
    public final CountDownLatch latch = new CountDownLatch(1);

    public final void setResult(SpanList spans) {
        this.result = this.cancelled ? null : spans;
        this.latch.countDown();
    }
}
