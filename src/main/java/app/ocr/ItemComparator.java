/*
 * Single Comparator whose kind field picks one of eleven orderings over different element types,
 * so each instance suits one kind of collection. Kinds 0 to 6 compare OCR values by one key each
 * through Float.compare, kinds 7 to 9 order item infos, entries and views, and kind 10 or any
 * other value orders views by z. Elements must match the kind's type, or the casts throw
 * ClassCastException.
 */
package app.ocr;

import android.view.View;

import java.util.Comparator;

import items.Entry;
import recycler.ItemInfo;
import kotlin.Pair;
import androidx.core.view.ViewCompat;

/**
 * Comparators for several item types, selected by kind.
 */
public final class ItemComparator implements Comparator {

    public final int kind;

    public ItemComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            case 0: {
                ScaleInfo sa = (ScaleInfo) a;
                ScaleInfo sb = (ScaleInfo) b;
                return Float.compare(sa.top, sb.top);
            }
            case 1: {
                OcrLine la = (OcrLine) a;
                OcrLine lb = (OcrLine) b;
                return Float.compare((la.left), (lb.left));
            }
            case 2: {
                // by vertical center
                OcrLine la = (OcrLine) a;
                OcrLine lb = (OcrLine) b;
                // A line spanning top 10 to bottom 30 compares by its center 20, so lines of
                // different heights sort by their middles.
                Float ha = (la.top + la.bottom) / 2f;
                Float hb = (lb.top + lb.bottom) / 2f;
                return Float.compare(ha, hb);
            }
            case 3: {
                WordLine la = (WordLine) a;
                WordLine lb = (WordLine) b;
                return Float.compare(la.top, lb.top);
            }
            case 4: {
                // by element [1], ascending
                float[] ta = (float[]) a;
                float[] tb = (float[]) b;
                // Only element 1 counts, so each array needs at least two values.
                return Float.compare(ta[1], tb[1]);
            }
            case 5: {
                OcrLine la = (OcrLine) a;
                OcrLine lb = (OcrLine) b;
                return Float.compare((la.top), (lb.top));
            }
            case 6: {
                // by the pair's Float value, ascending
                Float ca = (Float) ((Pair) a).getSecond();
                Float cb = (Float) ((Pair) b).getSecond();
                return Float.compare(ca, cb);
            }
            case 7: {
                // items with a view first, then flagged, then by primary descending, secondary ascending
                ItemInfo ia = (ItemInfo) a;
                ItemInfo ib = (ItemInfo) b;
                // An item with a view sorts before one without; a viewed A precedes an unviewed B
                // whatever their flags.
                if ((ia.view == null) != (ib.view == null)) {
                    return (ia.view == null) ? 1 : -1;
                }
                if (ia.flag == ib.flag) {
                    // Swapped operands make primary descending: primary 5 comes before 3, and a
                    // primary tie falls to secondary ascending.
                    int r = ib.primary - ia.primary;
                    if (r == 0) r = ia.secondary - ib.secondary;
                    return r;
                }
                return ia.flag ? -1 : 1;
            }
            case 8: {
                Entry ea = (Entry) a;
                Entry eb = (Entry) b;
                // Ascending by position; a negative result puts a before b.
                return ea.position - eb.position;
            }
            case 9: {
                View va = (View) a;
                View vb = (View) b;
                // Ascending by top edge, so views nearer their parent's top come first.
                return va.getTop() - vb.getTop();
            }
            case 10:
            default: {
                // Views with higher z come first.
                View va = (View) a;
                View vb = (View) b;
                float za = ViewCompat.getZ(va);
                float zb = ViewCompat.getZ(vb);
                // Equal z, or a NaN in either value, compares as 0.
                if (za > zb) return -1;
                if (za < zb) return 1;
                return 0;
            }
        }
    }
}
