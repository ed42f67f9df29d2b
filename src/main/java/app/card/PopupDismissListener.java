/*
 * Cleans up after an anchored card popup closes. It runs the owner task and detaches the layout
 * and scroll listeners that kept the popup positioned. It then passes the card to
 * anchoredCard.activity.i.f and clears the anchor view's popup tag.
 */
package app.card;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import app.popup.ScrollChangeListener;
import eu.belnevik.circletoshare.AnchoredCard;
import eu.belnevik.circletoshare.R;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final DeferredTask owner;
    public final AnchoredCard anchor;
    public final View anchorView;
    public final PopupWindow popup;
    public final PopupLayoutListener layoutListener;
    public final ScrollChangeListener scrollListener;

    public PopupDismissListener(DeferredTask deferredTask, AnchoredCard anchoredCard, View view, PopupWindow popupWindow, PopupLayoutListener popupLayoutListener, ScrollChangeListener scrollChangeListener) {
        this.owner = deferredTask;
        this.anchor = anchoredCard;
        this.anchorView = view;
        this.popup = popupWindow;
        this.layoutListener = popupLayoutListener;
        this.scrollListener = scrollChangeListener;
    }

    @Override
    public final void onDismiss() {
        this.owner.a();
        AnchoredCard anchoredCard = this.anchor;
        ViewTreeObserver viewTreeObserver = anchoredCard.anchor.getViewTreeObserver();
        // A dead ViewTreeObserver throws IllegalStateException when used, so listeners are removed
        // only from a live one.
        if (!viewTreeObserver.isAlive()) {
            viewTreeObserver = null;
        }
        if (viewTreeObserver != null) {
            viewTreeObserver.removeOnGlobalLayoutListener(this.layoutListener);
            viewTreeObserver.removeOnScrollChangedListener(this.scrollListener);
        }
        anchoredCard.activity.i.f(anchoredCard);
        // A newer popup may already have set its own tag, and that tag must survive this older
        // popup's dismissal.
        View view = this.anchorView;
        // Clear the tag only if it still points at this popup
        if (view.getTag(R.id.anchored_card_popup) == this.popup) {
            view.setTag(R.id.anchored_card_popup, null);
        }
    }
}
