/*
 * Kept as its own object so the same instance can later be handed to removeOnGlobalLayoutListener;
 * the updater's return value is ignored.
 */
package app.ui;

import android.view.ViewTreeObserver;

/** Re-runs [PopupPositionUpdater] on every global layout pass. */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final PopupPositionUpdater action;

    public LayoutListener(PopupPositionUpdater reposition) {
        this.action = reposition;
    }

    @Override
    public final void onGlobalLayout() {
        this.action.invoke();
    }
}
