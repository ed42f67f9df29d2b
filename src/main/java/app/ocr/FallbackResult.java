/*
 * LoadResult pairing a LayoutNode, returned by getLoader, with an item list; unlike SuccessResult
 * it has no prefetch flag.
 */
package app.ocr;

import java.util.ArrayList;
import java.util.List;

public final class FallbackResult extends LoadResult {
    public final List<List<String>> items;
    public final LayoutNode loader;

    public FallbackResult(LayoutNode loader, List<List<String>> items) {
        this.items = items;
        this.loader = loader;
    }

    @Override
    public final LayoutNode getLoader() {
        return this.loader;
    }
}
