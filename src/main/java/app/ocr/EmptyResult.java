/*
 * LoadResult that carries only an item list, so callers of getLayoutNode must handle null.
 */
package app.ocr;

import java.util.ArrayList;

public final class EmptyResult extends LoadResult {
    public final ArrayList<Block> items;

    public EmptyResult(ArrayList<Block> items) {
        this.items = items;
    }

    @Override
    public final LayoutNode getLayoutNode() {
        // This result has no layout node.
        return null;
    }
}
