/*
 * LoadResult pairing a LayoutNode, returned by getLayoutNode, with an item list; unlike SuccessResult
 * it has no indent flag.
 */
package app.ocr;

import java.util.ArrayList;
import java.util.List;

public final class FallbackResult extends LoadResult {
    public final List<List<String>> items;
    public final LayoutNode node;

    public FallbackResult(LayoutNode node, List<List<String>> items) {
        this.items = items;
        this.node = node;
    }

    @Override
    public final LayoutNode getLayoutNode() {
        return this.node;
    }
}
