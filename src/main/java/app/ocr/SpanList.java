/*
 * Bundles an untyped item list with start and end indices, fixed at construction; the constructor
 * does not check the indices against the list.
 */
package app.ocr;

import java.util.ArrayList;

/**
 * A list of items together with a start and end index.
 */
public final class SpanList {

    public final int startIndex;

    public final int endIndex;

    public final ArrayList items;

    public SpanList(ArrayList items, int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.items = items;
    }
}
