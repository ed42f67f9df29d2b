/*
 * Orders items in one of three modes chosen by mode, with context holding what that mode needs: a
 * HashSet of selected package names, another AppComparator to refine, or the
 * MaterialButtonToggleGroup that owns the buttons. Mode 0 puts AppEntry items found in the set
 * ahead of the rest. Mode 1 keeps the inner order and breaks ties by label, ignoring case. Any
 * other mode ranks MaterialButtons.
 */
package app.card;

import android.view.ViewGroup;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;
import java.util.HashSet;

public final class AppComparator implements Comparator {
    public final int mode;
    public final Object context;


    public AppComparator(int mode, Object ctx) {
        this.mode = mode;
        this.context = ctx;
    }


    @Override
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0:
                // Apps contained in the set sort first
                String packageName = ((AppEntry) first).packageName;
                Boolean unselected = !((HashSet) this.context).contains(packageName);
                String otherPackage = ((AppEntry) second).packageName;
                Boolean otherUnselected = !((HashSet) this.context).contains(otherPackage);

                // Boolean sorts false before true, so a selected entry (unselected false) against
                // an unselected one gives -1 and comes first. Boxing yields the shared Boolean
                // constants, so == compares values here.
                return otherUnselected == unselected ? 0 : ((Comparable) unselected).compareTo(otherUnselected);
            case 1:
                int order = ((AppComparator) this.context).compare(first, second);

                return order == 0 ? String.CASE_INSENSITIVE_ORDER.compare(((AppEntry) first).label, ((AppEntry) second).label) : order;
            default:
                return compareInternal((MaterialButton) first, (MaterialButton) second);
        }

    }

    /**
     * Ranks by field t, then by pressed state with unpressed first, then by position in the toggle
     * group, so otherwise equal buttons keep their layout order.
     */
    private int compareInternal(MaterialButton first, MaterialButton second) {
        int c =
                Boolean.valueOf(first.t).compareTo(Boolean.valueOf(second.t));
        if (c == 0) {
            c = Boolean.valueOf(first.isPressed()).compareTo(Boolean.valueOf(second.isPressed()));
            if (c == 0) {
                ViewGroup group = (MaterialButtonToggleGroup) this.context;
                c = Integer.valueOf(group.indexOfChild(first)).
                        compareTo(Integer.valueOf(group.indexOfChild(second)));
            }
        }
        return c;
    }
}
