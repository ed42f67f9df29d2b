/*
 * Text watcher for the QR color field. After each edit it tries to store the text as the QR color,
 * and it reapplies the color to the view only when saveQrColor accepts the text. Edits made while
 * the activity's updatingQrColor flag is set are ignored.
 */
package app.card;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import eu.belnevik.circletoshare.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/** Writes the hex back into the QR color store and applies it. */
public final class ColorHexWatcher implements TextWatcher {
    public final MainActivity activity;
    public final View view;

    public ColorHexWatcher(View view, MainActivity activity) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        Intrinsics.checkNotNullParameter(s, "s");
        MainActivity activity = this.activity;
        if (activity.updatingQrColor) {
            return;
        }
        // Input that is not yet a full color while typing, such as "#12", makes saveQrColor return
        // null, so nothing is stored and nothing is reapplied.
        if (ScrollshotUtil.saveQrColor(activity, s.toString()) != null) {
            MainActivity.applyQrColor(view, activity);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
    }
}
