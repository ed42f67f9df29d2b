/*
 * One Comparator class serves three sort orders chosen by kind. data holds whatever that order
 * needs: a HashSet of package names, another MultiKeyComparator to refine, or the
 * MaterialButtonToggleGroup whose buttons are compared. Kind 1 chains: it takes the result of the
 * comparator in data and uses the label only on a tie. Wrapping a kind 0 instance therefore orders
 * entries alphabetically within each of its groups.
 */
package app.ui;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.HashSet;

/**
 * Kind 0: entries whose package is in the set come first. Kind 1: the wrapped comparator, then
 * label (case-insensitive). Otherwise buttons by checked state, pressed state, then position.
 */
public final class MultiKeyComparator implements java.util.Comparator {
    public final int kind;
    public final Object data;

    public MultiKeyComparator(int kind, Object data) {
        this.kind = kind;
        this.data = data;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (this.kind) {
            case 0:
                HashSet<String> packages = (HashSet) this.data;
                // Each entry is passed as a negated membership flag, that is, true when its
                // package is absent from the set.
                return Boolean.compare(!packages.contains(((AppEntry) a).packageName), !packages.contains(((AppEntry) b).packageName));
            case 1:
                int compare = ((MultiKeyComparator) this.data).compare(a, b);
                // The case-insensitive order puts "apple" before "Banana", whereas a plain
                // compareTo would put "Banana" first because 'B' is below 'a'.
                return compare != 0 ? compare : String.CASE_INSENSITIVE_ORDER.compare(((AppEntry) a).label, ((AppEntry) b).label);
            default:
                MaterialButton first = (MaterialButton) a;
                MaterialButton second = (MaterialButton) b;
                // Boolean.compareTo orders false before true, so an unchecked button sorts ahead
                // of a checked one; pressed state and then child index only break ties.
                int byChecked = Boolean.valueOf(first.isChecked()).compareTo(Boolean.valueOf(second.isChecked()));
                if (byChecked != 0) {
                    return byChecked;
                }
                int byPressed = Boolean.valueOf(first.isPressed()).compareTo(Boolean.valueOf(second.isPressed()));
                if (byPressed != 0) {
                    return byPressed;
                }
                MaterialButtonToggleGroup group = (MaterialButtonToggleGroup) this.data;
                // indexOfChild gives -1 for a button that is not a child, which sorts it ahead of
                // every child.
                return Integer.valueOf(group.indexOfChild(first)).compareTo(Integer.valueOf(group.indexOfChild(second)));
        }
    }
}
