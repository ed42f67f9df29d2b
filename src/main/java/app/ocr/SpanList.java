/*
 * Bundles an untyped list of root LayoutNodes with the size of the screen they were read from.
 */
package app.ocr;

import java.util.ArrayList;

/**
 * A screen tree: its root nodes, width and height.
 */
public final class SpanList {

    public final int width;

    public final int height;

    public final ArrayList roots;

    public SpanList(ArrayList roots, int width, int height) {
        this.width = width;
        this.height = height;
        this.roots = roots;
    }
}
