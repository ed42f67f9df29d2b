/*
 * Holds one view's captured transition values in a string-keyed map, next to a list of targeted
 * transitions that equality and hashing ignore.
 */
package app.transition;

import android.view.View;

import format.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class TransitionValues {

    public final ArrayList targetedTransitions = new ArrayList();
    public final View view;
    public final HashMap values = new HashMap<>();

    public TransitionValues(View view) {
        this.view = view;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof TransitionValues) {
            TransitionValues transitionValues = (TransitionValues) obj;
            // Views are compared by identity and values by content, so two captures of the same
            // view with equal maps are equal.
            if (this.view == transitionValues.view && this.values.equals(transitionValues.values)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Consistent with equals, which requires the same view; for example, view hash 2 and
        // values hash 5 give 2*31+5 = 67.
        return (this.view.hashCode() * 31) + this.values.hashCode();
    }

    @Override
    public final String toString() {
        // Builds a header with the hex hash, then the view, then one indented key: value line per
        // map entry.
        String header = "TransitionValues@" + Integer.toHexString(hashCode()) + ":\n";
        String result = Strings.concat(header + "    view = " + this.view + "\n", "    values:");
        HashMap hashMap = this.values;
        for (String key : (Set<String>) hashMap.keySet()) {
            result = result + "    " + key + ": " + hashMap.get(key) + "\n";
        }
        return result;
    }
}
