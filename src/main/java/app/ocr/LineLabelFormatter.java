/*
 * Callback that turns a line index into that line's label, indented by spaces computed from the
 * line's left edge relative to origin in units of step; entries and labels must share indexing.
 */
package app.ocr;

import java.util.ArrayList;
import java.util.List;

import functions.Callback;
import text.Strings;
import util.ArrayUtils;

/**
 * Maps a line index to its label, prefixed with
 * round((left - origin) / step) spaces.
 */
public final class LineLabelFormatter implements Callback {

    public final List entries;
    public final float origin;
    public final float step;
    public final ArrayList labels;

    public LineLabelFormatter(List entries, float origin, float step, ArrayList labels) {
        this.entries = entries;
        this.origin = origin;
        this.step = step;
        this.labels = labels;
    }

    @Override
    public final Object format(Object index) {
        int j = (Integer) index;
        WordLine entry = (WordLine) entries.get(j);
        // For left 34, origin 10 and step 8, (34 - 10) / 8 = 3 gives three spaces before the
        // label.
        int indent = ArrayUtils.round((entry.left - origin) / step);
        String indentStr = Strings.repeat(" ", indent);
        Object label = labels.get(j);
        return indentStr + label;
    }
}
