/*
 * An item that ItemComparator kind 7 orders: its view if it has one, a flag that sorts first and
 * two keys.
 */
package recycler;

import android.view.View;

public final class ItemInfo {
    public View view;
    public boolean flag;
    public int primary;
    public int secondary;
}
