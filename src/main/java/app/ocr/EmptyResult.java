/*
 * LoadResult that carries only an item list, so callers of getLoader must handle null.
 */
package app.ocr;

import java.util.ArrayList;

public final class EmptyResult extends LoadResult {
    public final ArrayList<Block> items;

    public EmptyResult(ArrayList<Block> items) {
        this.items = items;
    }

    @Override
    public final LayoutNode getLoader() {
        // This result has no loader.
        return null;
    }
}
