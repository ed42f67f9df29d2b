/*
 * Re-runs PopupPositionTask on every global layout pass, so the popup follows its anchor whenever
 * the layout changes.
 */
package app.card;

import android.view.ViewTreeObserver;

public final class PopupLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final PopupPositionTask task;

    public PopupLayoutListener(PopupPositionTask popupPositionTask) {
        this.task = popupPositionTask;
    }

    @Override
    public final void onGlobalLayout() {
        this.task.a();
    }
}
