/*
 * Tears down the loaded OCR engine and its model interpreters. A mode 0 task only creates a mode 1
 * copy and hands it to TextRecognizer.workerExecutor, so the caller returns at once and the
 * teardown runs there. The teardown holds the OcrEngineLoader.INSTANCE monitor throughout, so it
 * cannot interleave with other blocks synchronized on that object, and it clears both engine and
 * runners before releasing it.
 */
package app.ocr;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Mode 0 schedules a mode 1 task on the worker executor. Any other mode shuts
 * down the loaded engine and closes the interpreters of its entries and of
 * every runner map.
 */
public final class CacheCleanupTask implements Runnable {

    public final int mode;

    public CacheCleanupTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                CacheCleanupTask body = new CacheCleanupTask(1);
                TextRecognizer.workerExecutor.execute(body);
                return;
            }
            default: {
                synchronized (OcrEngineLoader.INSTANCE) {
                    ImageAnalyzer eng = OcrEngineLoader.engine;
                    if (eng == null) {
                        // drop out below and run the runner walk
                    } else {
                        ExecutorService executor = eng.executor;
                        if (executor != null) {
                            // shutdown stops new submissions while letting already-submitted tasks
                            // finish; it does not wait for them.
                            executor.shutdown();
                        }
                        List<LoaderEntry> list = eng.candidates;
                        for (LoaderEntry e : list) {
                            ((TfLiteRunner) e.model).interpreter.close();
                        }
                    }
                    OcrEngineLoader.engine = null;
                    // Each map value must be a TfLiteRunner, or the cast throws before later
                    // interpreters close.
                    for (Map holders : OcrEngineLoader.runners) {
                        for (Object holder : holders.values()) {
                            ((TfLiteRunner) holder).interpreter.close();
                        }
                    }
                    OcrEngineLoader.runners.clear();
                }
                return;
            }
        }
    }
}
