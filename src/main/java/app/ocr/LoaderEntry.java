/*
 * Ties a detector model's input width and height to the engine (a TfLiteRunner) that runs it;
 * CacheCleanupTask closes model.interpreter for each entry in an engine's candidates.
 */
package app.ocr;

/**
 * A detector input width and height paired with a TfLiteRunner.
 */
public final class LoaderEntry {
    public final int width;
    public final int height;
    public final InferenceEngine model;

    public LoaderEntry(int width, int height, InferenceEngine model) {
        this.width = width;
        this.height = height;
        this.model = model;
    }
}
