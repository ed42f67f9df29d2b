/*
 * Turns a click into a cancel for the host CropView2, reading host.callbacks at click time, so a
 * listener assigned after construction is still reached.
 */
package app.crop;

import android.view.View;

/**
 * OnClickListener that, when enabled, calls the host's TargetListener onCancel.
 */
public final class CancelClickListener implements View.OnClickListener {

    public final boolean enabled;
    public final CropView2 host;

    public CancelClickListener(boolean enabled, CropView2 host) {
        this.enabled = enabled;
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        if (!enabled) return;
        // A null callbacks field also makes the click a no-op.
        TargetListener cb = host.callbacks;
        if (cb != null) cb.onCancel();
    }
}
