/*
 * Supplies worker threads for several background jobs, with the kind fixed at construction
 * choosing how each thread is made, so one factory class can back separate executors. Kinds 0
 * through 4 each get a new thread with its own fixed name. Kind 6 hands creation to
 * ScreenTextReader.newWorkerThread, and every other kind is "copy-text".
 */
package app.ui;

import eu.belnevik.circletoshare.capture.ScreenTextReader;

import java.util.concurrent.ThreadFactory;

/** Creates threads with a fixed name per kind; kind 6 delegates to ScreenTextReader. */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                return new Thread(runnable, "save-dir");
            case 1:
                return new Thread(runnable, "scrollshot-apps");
            case 2:
                return new Thread(runnable, "save");
            case 3:
                return new Thread(runnable, "deliver");
            case 4:
                return new Thread(runnable, "ocr-rec");
            case 6:
                return ScreenTextReader.newWorkerThread(runnable);
            default:
                return new Thread(runnable, "copy-text");
        }
    }
}
