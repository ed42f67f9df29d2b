/*
 * Row-major int grid over a flat array, unchecked against width and height.
 */
package app.ocr;

/**
 * Integer grid stored row by row.
 */
public final class IntGrid {
    public final int width;
    public final int height;
    public final int[] data;

    public IntGrid(int width, int height, int[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    /** Layout: data[row * width + column]. */
    public int get(int column, int row) {
        // With width 4, get(1, 2) reads data[9]; a column of width or more spills into the next
        // row.
        return data[row * width + column];
    }
}
