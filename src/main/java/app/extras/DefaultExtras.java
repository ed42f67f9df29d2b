/*
 * Creates an extras container whose map starts with the entries of TransitionSet.INITIAL_EXTRAS.
 */
package app.extras;

import intrinsics.Intrinsics;

public final class DefaultExtras extends BaseExtras {
    public DefaultExtras() {
        super();
        BaseExtras initialExtras = TransitionSet.INITIAL_EXTRAS;
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        this.map.putAll(initialExtras.map);
    }
}
