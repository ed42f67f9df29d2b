/*
 * Holder grouping an item list, a label list and a float width, all fixed at construction.
 */
package app.ocr;

import java.util.ArrayList;

/**
 * Items, their labels and a width.
 */
public final class LineLayoutInfo {
    public final ArrayList items;
    public final ArrayList labels;
    public final float width;

    public LineLayoutInfo(ArrayList items, ArrayList labels, float width) {
        this.items = items;
        this.labels = labels;
        this.width = width;
    }
}
