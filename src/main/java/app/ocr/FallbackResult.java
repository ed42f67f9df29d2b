/*
 * LoadResult pairing a LayoutNode, returned by getLoader, with an item list; unlike SuccessResult
 * it has no prefetch flag.
 */
package app.ocr;

import java.util.ArrayList;

public final class FallbackResult extends LoadResult {
    public final ArrayList items;
    public final LayoutNode loader;

    public FallbackResult(LayoutNode loader, ArrayList items) {
        this.items = items;
        this.loader = loader;
    }

    @Override
    public final LayoutNode getLoader() {
        return this.loader;
    }
}
