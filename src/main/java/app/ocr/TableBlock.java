/*
 * Block wrapping a list of rows; equality and hash delegate to that list, and the instanceof check
 * keeps a TableBlock unequal to any QuoteBlock holding the same list.
 */
package app.ocr;

import java.util.ArrayList;
import java.util.List;

/**
 * A Block holding the rows of a table.
 */
public final class TableBlock extends Block {

    public final ArrayList<? extends List<String>> rows;

    public TableBlock(ArrayList<? extends List<String>> rows) {
        this.rows = rows;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof TableBlock) {
                TableBlock rhs = (TableBlock) other;
                // rows must be non-null, or this call and hashCode throw NullPointerException.
                return this.rows.equals(rhs.rows);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.rows.hashCode();
    }

    @Override
    public final String toString() {
        return "Table(rows=" + this.rows + ")";
    }
}
