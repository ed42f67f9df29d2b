/*
 * Holder grouping an item list, a label list and a float width, all fixed at construction.
 */
package app.ocr;

import java.util.ArrayList;

/**
 * Items, their labels and a width.
 */
public final class LineLayoutInfo {
    public final ArrayList<Integer> items;
    public final ArrayList<Integer> labels;
    public final float width;

    public LineLayoutInfo(ArrayList<Integer> items, ArrayList<Integer> labels, float width) {
        this.items = items;
        this.labels = labels;
        this.width = width;
    }
}
