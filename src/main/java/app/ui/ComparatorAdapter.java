/*
 * A comparator whose order comes from data given at construction. For kind 0 that is an H0.l_2
 * whose result is read as a Number. For any other kind it is an array of h1.l_2 objects, each
 * applied to both values.
 */
package app.ui;

/**
 * Kind 0 delegates to a two-argument function; any other kind compares by each selector in turn
 * until one differs.
 */
public final class ComparatorAdapter implements java.util.Comparator {
    public final int kind;
    public final Object data;

    public ComparatorAdapter(int kind, Object data) {
        this.kind = kind;
        this.data = data;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                return ((Number) ((H0.l_2) this.data).a(first, second)).intValue();
            default:
                // An empty selector array makes every pair compare equal and returns 0.
                for (h1.l_2 selector : (h1.l_2[]) this.data) {
                    // Each selector's results are cast to Comparable, so a selector producing
                    // anything else throws here.
                    int order = Z0.a_2.k((Comparable) selector.b(first), (Comparable) selector.b(second));
                    if (order != 0) {
                        return order;
                    }
                }
                return 0;
        }
    }
}
