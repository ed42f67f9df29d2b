/*
 * Block wrapping a list of items whose equality and hash delegate entirely to that list, so two
 * QuoteBlocks with equal lists are equal and hash alike.
 */
package app.ocr;

import java.util.ArrayList;

/**
 * A Block holding the text of a quote.
 */
public final class QuoteBlock extends Block {

    public final ArrayList<TextRun> items;

    public QuoteBlock(ArrayList<TextRun> items) {
        this.items = items;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof QuoteBlock) {
                QuoteBlock rhs = (QuoteBlock) other;
                // items must be non-null; a null list throws NullPointerException here and in
                // hashCode.
                return this.items.equals(rhs.items);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.items.hashCode();
    }

    @Override
    public final String toString() {
        return "Quote(text=" + this.items + ")";
    }
}
