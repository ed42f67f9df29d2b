/*
 * Cleanup for a popup placed against an AnchoredCard's anchor. The listener objects it holds must
 * be the very instances that were added to the anchor's ViewTreeObserver, because removal matches
 * by instance. The popup reference is checked against the root's tag so that only this popup's
 * own mark is cleared.
 */
package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import eu.belnevik.circletoshare.AnchoredCard;
import eu.belnevik.circletoshare.R;

import kotlin.jvm.functions.Function0;

/** Cleans up after an anchored popup is dismissed. */
public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final Function0<?> onDismiss;
    public final AnchoredCard card;
    public final View root;
    public final PopupWindow popup;
    public final LayoutListener layoutListener;
    public final ViewTreeObserver.OnScrollChangedListener scrollListener;

    public PopupDismissListener(Function0<?> onDismiss, AnchoredCard card, View root,
                                PopupWindow popup, LayoutListener layoutListener,
                                ViewTreeObserver.OnScrollChangedListener scrollListener) {
        this.onDismiss = onDismiss;
        this.card = card;
        this.root = root;
        this.popup = popup;
        this.layoutListener = layoutListener;
        this.scrollListener = scrollListener;
    }

    /** Runs the dismiss callback, then drops the tracking this popup registered: the layout and
     *  scroll listeners, the card's registration and the root's tag if it still points here. */
    @Override
    public final void onDismiss() {
        this.onDismiss.invoke();
        AnchoredCard card = this.card;
        ViewTreeObserver viewTreeObserver = card.anchor.getViewTreeObserver();
        // Calling methods on an observer that is no longer alive throws IllegalStateException, so
        // removal is skipped in that case.
        if (!viewTreeObserver.isAlive()) {
            viewTreeObserver = null;
        }
        if (viewTreeObserver != null) {
            viewTreeObserver.removeOnGlobalLayoutListener(this.layoutListener);
            viewTreeObserver.removeOnScrollChangedListener(this.scrollListener);
        }
        card.activity.getLifecycle().removeObserver(card);
        View view = this.root;
        // This is an identity check: if the tag now holds a different popup, that newer mark is
        // left in place.
        if (view.getTag(R.id.sth_fadein) == this.popup) {
            view.setTag(R.id.sth_fadein, null);
        }
    }
}
