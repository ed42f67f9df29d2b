/*
 * Creates worker threads: kind 0 names them "scrollshot-apps", and every other kind defers to
 * ScrollCapture.newThread.
 */
package app.card;

import eu.belnevik.circletoshare.capture.ScrollCapture;

import java.util.concurrent.ThreadFactory;

public final class AppThreadFactory implements ThreadFactory {
    public final int kind;

    public AppThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                return new Thread(runnable, "scrollshot-apps");
            default:
                return ScrollCapture.newThread(runnable);
        }
    }

}
