/*
 * Supplies worker threads for several background jobs, with the kind fixed at construction
 * choosing how each thread is made, so one factory class can back separate executors. Kinds 0
 * through 5 each get a new thread with its own fixed name. Kind 6 hands creation to
 * ScreenTextReader.newWorkerThread, and every other value goes to ScrollCapture.newWorkerThread.
 */
package app.ui;

import eu.belnevik.circletoshare.MainActivity;
import eu.belnevik.circletoshare.ScrollshotSettingsActivity;
import eu.belnevik.circletoshare.capture.ScreenTextReader;
import eu.belnevik.circletoshare.capture.ScrollCapture;

import java.util.List;
import java.util.concurrent.ThreadFactory;

/** Creates threads with a fixed name per kind; kinds 6 and above delegate to the capture classes. */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                List list = MainActivity.ITEMS;
                return new Thread(runnable, "save-dir");
            case 1:
                int i2 = ScrollshotSettingsActivity.REQUEST_CODE;
                return new Thread(runnable, "scrollshot-apps");
            case 2:
                return new Thread(runnable, "save");
            case 3:
                return new Thread(runnable, "deliver");
            case 4:
                return new Thread(runnable, "ocr-rec");
            case 5:
                return new Thread(runnable, "copy-text");
            case 6:
                return ScreenTextReader.newWorkerThread(runnable);
            default:
                // Any kind not matched above ends up here, such as 7 or -1, not only 7.
                return ScrollCapture.newWorkerThread(runnable);
        }
    }
}
