/*
 * Shrinks a wrapped TextView to its widest laid-out line instead of the width the first measure
 * pass chose, keeping the original height spec.
 */
package app.crop;

import android.content.Context;
import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;
import kotlin.ranges.RangesKt;

/**
 * TextView subclass that, after the normal onMeasure, finds the widest line.
 * If that width plus compound padding is less than the measured width, it
 * re-measures with that width so the view hugs its text.
 */
public final class TightTextView extends TextView {

    public TightTextView(Context context) {
        super(context);
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        // Default measure first.
        super.onMeasure(widthSpec, heightSpec);

        // Tighten only when there's more than one line.
        Layout layout = getLayout();
        // Without a layout there is nothing to measure against, so the first pass's size stands.
        if (layout == null || layout.getLineCount() < 2) return;

        // Maximum of getLineWidth over the line indices.
        Iterator iterator = RangesKt.until(0, layout.getLineCount()).iterator();
        if (!iterator.hasNext()) {
            throw new NoSuchElementException();
        }
        IntIterator lines = (IntIterator) iterator;
        float maxLineWidth = layout.getLineWidth(lines.nextInt());
        while (iterator.hasNext()) {
            maxLineWidth = Math.max(maxLineWidth, layout.getLineWidth(lines.nextInt()));
        }

        // Rounding up keeps the width at least as wide as the widest line; for example 120.3
        // becomes 121, and with 8 px compound padding on each side paddedWidth is 137.
        int tightWidth = (int) Math.ceil(maxLineWidth);
        int paddedLeft  = getCompoundPaddingLeft()  + tightWidth;
        int paddedWidth = getCompoundPaddingRight() + paddedLeft;

        // Only re-measure when this would actually shrink.
        if (paddedWidth < getMeasuredWidth()) {
            // An EXACTLY spec forces the width to paddedWidth; with a measured width of 200 in the
            // example, the view re-measures at 137.
            super.onMeasure(
                    View.MeasureSpec.makeMeasureSpec(paddedWidth, View.MeasureSpec.EXACTLY),
                    heightSpec);
        }
    }
}
