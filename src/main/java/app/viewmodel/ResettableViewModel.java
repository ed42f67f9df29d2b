/*
 * Base view model that owns one SlotArray and overrides a() to empty it, nulling slots up to the
 * recorded size and then zeroing size.
 */
package app.viewmodel;

import androidx.lifecycle.I_2;

import collection.SlotArray;

/**
 * Base class holding a slot store that is emptied in {@link #a()}.
 */
public class ResettableViewModel extends I_2 {

    /**
     * Created with the view model and never replaced; only its contents change in a().
     */
    public final SlotArray ctx = new SlotArray();

    public ResettableViewModel() { }

    @Override
    public final void a() {
        int count = ctx.size;
        Object[] slots = ctx.values;
        for (int i = 0; i < count; i++) {
            slots[i] = null;
        }
        ctx.size = 0;
    }
}
