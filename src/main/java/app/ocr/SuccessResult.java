/*
 * LoadResult carrying an item list, a prefetch flag and the LayoutNode that getLoader returns; the
 * constructor stores all three without checks.
 */
package app.ocr;

import java.util.List;

public final class SuccessResult extends LoadResult {
    public final List<TextRun> items;
    public final boolean prefetch;
    public final LayoutNode loader;

    public SuccessResult(List<TextRun> items, boolean prefetch, LayoutNode loader) {
        this.items = items;
        this.prefetch = prefetch;
        this.loader = loader;
    }

    @Override
    public final LayoutNode getLoader() {
        return this.loader;
    }
}
