/*
 * Minimal subclass of a0.b0_2 that only passes its view to the superclass constructor.
 */
package app.ui;

import android.view.View;

/** Holder for a single view. */
public final class RecyclerHolder extends a0.b0_2 {
    public RecyclerHolder(View view) {
        super(view);
    }
}
