/*
 * Keeps a popup attached to its anchor view. Each call measures the anchor in window coordinates.
 * When the anchor has moved from the position cached on the AnchoredCard, the task either moves
 * the popup to a top chosen by AnchoredCard.pickVerticalPosition or dismisses it. A hidden anchor
 * dismisses the popup on every call.
 */
package app.card;

import L.f0_2;

import android.view.View;
import android.widget.PopupWindow;

import eu.belnevik.circletoshare.AnchoredCard;

import java.util.WeakHashMap;

public final class PopupPositionTask implements g1.a_2 {
    public final AnchoredCard anchor;
    /**
     * Reused buffer for getLocationInWindow, so repeated layout callbacks do not allocate.
     */
    public final int[] location;
    public final PopupWindow popup;
    public final int popupHeight;

    public PopupPositionTask(AnchoredCard anchoredCard, int[] location, PopupWindow popupWindow, int popupHeight) {
        this.anchor = anchoredCard;
        this.location = location;
        this.popup = popupWindow;
        this.popupHeight = popupHeight;
    }


    @Override
    public final Object a() {
        AnchoredCard anchoredCard = this.anchor;
        View view = anchoredCard.anchor;
        int[] location = this.location;
        view.getLocationInWindow(location);
        if (view.isShown()) {
            int x = location[0];
            int[] cached = anchoredCard.anchorLocation;
            // Reposition only when the anchor has moved
            if (x != cached[0] || location[1] != cached[1]) {
                // The cache is updated before deciding, so an anchor moving from (40, 300) to (40,
                // 250) is handled once, and later calls at (40, 250) do nothing.
                cached[0] = x;
                cached[1] = location[1];
                View rootView = view.getRootView();
                WeakHashMap weakHashMap = L.L_2.a;
                f0_2 safeInsets = L.F_2.a(rootView);
                D.b insets;
                if (safeInsets != null) {
                    insets = safeInsets.a.f(647);
                } else {
                    insets = null;
                }
                // Without insets the band starts at 0, and the root height is not reduced.
                int top = insets != null ? insets.b : 0;
                l1.a_2 range = new l1.c_2(top, rootView.getHeight() - (insets != null ? insets.d : 0), 1);
                Integer popupTop = null;
                // Keep the popup only while the anchor overlaps the area between the insets
                if (location[1] + view.getHeight() > top && location[1] < range.g) {
                    popupTop = AnchoredCard.pickVerticalPosition(anchoredCard, this.popupHeight, top, range.g);
                }
                PopupWindow popupWindow = this.popup;
                if (popupTop != null) {
                    // A width and height of -1 leave the popup's current size unchanged.
                    popupWindow.update(AnchoredCard.computeHorizontalOffset(anchoredCard), popupTop.intValue(), -1, -1);
                    return Y0.g.a;
                }
                popupWindow.dismiss();
                return Y0.g.a;
            }

        } else {
            this.popup.dismiss();
        }
        return Y0.g.a;
    }
}
