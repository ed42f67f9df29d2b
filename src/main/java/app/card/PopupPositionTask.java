package app.card;

import L.f0_2;

import android.view.View;
import android.widget.PopupWindow;

import eu.belnevik.circletoshare.AnchoredCard;

import java.util.WeakHashMap;

/**
 * Repositions or dismisses the anchored popup; runs on global layout of the anchor's tree.
 */
public final class PopupPositionTask implements g1.a_2 {
    public final AnchoredCard anchor;
    public final int[] location;
    public final PopupWindow popup;
    public final int offset;

    public PopupPositionTask(AnchoredCard anchoredCard, int[] iArr, PopupWindow popupWindow, int i) {
        this.anchor = anchoredCard;
        this.location = iArr;
        this.popup = popupWindow;
        this.offset = i;
    }


    @Override
    public final Object a() {
        AnchoredCard anchoredCard = this.anchor;
        View view = anchoredCard.anchor;
        int[] iArr = this.location;
        // location is a reused buffer, filled with the anchor's window coordinates.
        view.getLocationInWindow(iArr);
        // A hidden anchor always dismisses the popup.
        if (view.isShown()) {
            int i = iArr[0];
            int[] iArr2 = anchoredCard.anchorLocation;
            // Reposition only when the anchor has moved
            if (i != iArr2[0] || iArr[1] != iArr2[1]) {
                iArr2[0] = i;
                iArr2[1] = iArr[1];
                View rootView = view.getRootView();
                WeakHashMap weakHashMap = L.L_2.a;
                f0_2 safeInsets = L.F_2.a(rootView);
                D.b insets;
                if (safeInsets != null) {
                    insets = safeInsets.a.f(647);
                } else {
                    insets = null;
                }
                int top = insets != null ? insets.b : 0;
                // Spans from the top inset to the root height minus the bottom inset, e.g. height
                // 2400, insets 80 and 48 give 80..2352; without insets, 0 to the height.
                l1.a_2 range = new l1.c_2(top, rootView.getHeight() - (insets != null ? insets.d : 0), 1);
                Integer num = null;
                // Keep the popup only while the anchor overlaps the area between the insets
                if (iArr[1] + view.getHeight() > top && iArr[1] < range.g) {
                    // A null result from pickVerticalPosition also dismisses.
                    num = AnchoredCard.pickVerticalPosition(anchoredCard, this.offset, top, range.g);
                }
                PopupWindow popupWindow = this.popup;
                if (num != null) {
                    // -1 for width and height keeps the popup's current size.
                    popupWindow.update(AnchoredCard.computeHorizontalOffset(anchoredCard), num.intValue(), -1, -1);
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
