/*
 * Ties a start and end value to a TfLiteRunner; CacheCleanupTask closes holder.interpreter for
 * each entry in an engine's candidates.
 */
package app.ocr;

/**
 * A start and end value paired with a TfLiteRunner.
 */
public final class LoaderEntry {
    public final int start;
    public final int end;
    public final TfLiteRunner holder;

    public LoaderEntry(int start, int end, TfLiteRunner holder) {
        this.start = start;
        this.end = end;
        this.holder = holder;
    }
}
