/*
 * Holder grouping a table's grid lines and the page's median gray level.
 */
package app.ocr;

import java.util.ArrayList;

/**
 * Ascending row and column bounds, and the gray level that borders stand out from.
 */
public final class LineLayoutInfo {
    public final ArrayList<Integer> rowBounds;
    public final ArrayList<Integer> colBounds;
    public final float medianGray;

    public LineLayoutInfo(ArrayList<Integer> rowBounds, ArrayList<Integer> colBounds, float medianGray) {
        this.rowBounds = rowBounds;
        this.colBounds = colBounds;
        this.medianGray = medianGray;
    }
}
