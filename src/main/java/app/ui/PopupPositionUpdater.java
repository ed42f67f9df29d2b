/*
 * Keeps an open PopupWindow attached to the anchor view of an AnchoredCard. Each invoke reads the
 * anchor's window position into a reused array and dismisses the popup if the anchor is not shown.
 * Otherwise, only when that position differs from the one cached on the card, it records the new
 * position and derives a vertical range from the root view's insets. It then either moves the
 * popup or dismisses it when the anchor no longer overlaps that range.
 */
package app.ui;

import android.view.View;
import android.widget.PopupWindow;

import eu.belnevik.circletoshare.AnchoredCard;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function0;

/** Repositions (or drops) the popup as the anchor moves while it's open. */
public final class PopupPositionUpdater implements Function0<Object> {
    public final AnchoredCard card;
    public final int[] location;
    public final PopupWindow popup;
    public final int popupHeight;

    public PopupPositionUpdater(AnchoredCard card, int[] location, PopupWindow popup, int popupHeight) {
        this.card = card;
        this.location = location;
        this.popup = popup;
        this.popupHeight = popupHeight;
    }

    @Override
    public final Object invoke() {
        int bottomInset;
        AnchoredCard anchoredCard = this.card;
        View view = anchoredCard.anchor;
        // getLocationInWindow fills the first two slots, so this reused array needs at least two
        // entries.
        int[] location = this.location;
        view.getLocationInWindow(location);
        boolean shown = view.isShown();
        PopupWindow popupWindow = this.popup;
        if (!shown) {
            popupWindow.dismiss();
        } else {
            int[] cached = anchoredCard.anchorLocation;
            // Comparing with the card's cached position means layout passes that do not move the
            // anchor leave the popup untouched.
            if (location[0] != cached[0] || location[1] != cached[1]) {
                cached[0] = location[0];
                cached[1] = location[1];
                View rootView = view.getRootView();
                WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(rootView);
                Insets bars = insets != null ? insets.getInsets(647) : null;
                // Without insets both bounds fall back to 0, so the range spans the full root
                // height. For example, a top of 80 and a bottom of 120 on a 2400-pixel root give bounds 80
                // and 2280.
                int topInset = bars != null ? bars.top : 0;
                int height = rootView.getHeight();
                if (bars != null) {
                    bottomInset = bars.bottom;
                } else {
                    bottomInset = 0;
                }
                // Vertical range left free by the system bars.
                kotlin.ranges.IntRange freeRange = new kotlin.ranges.IntRange(topInset, height - bottomInset);
                Integer popupTop = null;
                // The anchor must end below the top bound and start above freeRange.getLast(). For example,
                // with a top bound of 80, an anchor at y 40 with height 30 ends at 70, so popupTop
                // stays null and the popup is dismissed.
                if (location[1] + view.getHeight() > topInset && location[1] < freeRange.getLast()) {
                    popupTop = AnchoredCard.pickVerticalPosition(anchoredCard, this.popupHeight, topInset, freeRange.getLast());
                }
                // pickVerticalPosition may also return null, which dismisses the popup too.
                // Passing -1 for width and height keeps the popup's current size.
                if (popupTop != null) {
                    popupWindow.update(AnchoredCard.computeHorizontalOffset(anchoredCard), popupTop.intValue(), -1, -1);
                } else {
                    popupWindow.dismiss();
                }
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
