/*
 * An entry that ItemComparator kind 8 orders by position.
 */
package items;

public final class Entry {
    public int position;
}
