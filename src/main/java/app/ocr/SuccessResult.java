/*
 * LoadResult carrying an item list, an indent flag and the LayoutNode that getLayoutNode returns; the
 * constructor stores all three without checks.
 */
package app.ocr;

import java.util.List;

public final class SuccessResult extends LoadResult {
    public final List<TextRun> items;
    public final boolean indented;
    public final LayoutNode node;

    public SuccessResult(List<TextRun> items, boolean indented, LayoutNode node) {
        this.items = items;
        this.indented = indented;
        this.node = node;
    }

    @Override
    public final LayoutNode getLayoutNode() {
        return this.node;
    }
}
