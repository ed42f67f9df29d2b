/*
 * Adapts a Function0 to a view click: onClick ignores the clicked view and calls
 * callback.invoke() exactly once per click, whatever value kind holds.
 */
package app.crop;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * An OnClickListener that invokes a parameterless callback. Both kinds
 * behave the same.
 */
public final class CallbackClickListener implements View.OnClickListener {

    /**
     * Chooses the switch branch in onClick; 0 and every other value reach the same invoke call.
     */
    public final int kind;
    public final Function0<?> callback;

    public CallbackClickListener(Function0<?> callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                callback.invoke();
                break;
            case 1:
            default:
                callback.invoke();
                break;
        }
    }
}
