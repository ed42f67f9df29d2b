/*
 * Value type for a styled text run: two StyleRanges are equal when start, end and style all match,
 * and hashCode mixes the same three fields so equal ranges hash equally.
 */
package app.ocr;

/**
 * One run of styled text: a start and end index and a style.
 */
public final class StyleRange {

    public final int start;
    public final int end;
    public final int style;

    public StyleRange(int start, int end, int style) {
        this.start = start;
        this.end = end;
        this.style = style;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof StyleRange)) return false;
        StyleRange rhs = (StyleRange) other;
        if (this.start != rhs.start) return false;
        if (this.end != rhs.end) return false;
        return this.style == rhs.style;
    }

    @Override
    public final int hashCode() {
        // 31-based mix; for start 1, end 2, style 3 the steps give 1, then 31 + 2 = 33, then 31 *
        // 33 + 3 = 1026.
        int h = Integer.hashCode(this.start);
        h = 31 * h + Integer.hashCode(this.end);
        return 31 * h + Integer.hashCode(this.style);
    }

    @Override
    public final String toString() {
        return "StyleRange(start=" + this.start
                + ", end=" + this.end
                + ", style=" + this.style + ")";
    }
}
