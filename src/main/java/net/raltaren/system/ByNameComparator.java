/*
 * Orders ItemRecord2 items by the natural String order of their getCode values, so it is
 * case-sensitive and ascending.
 */
package net.raltaren.system;

import java.util.Comparator;

public class ByNameComparator implements Comparator {
    public ByNameComparator() {
    }

    @Override
    public int compare(Object item1, Object item2) {
        if (item1 instanceof ItemRecord2 && item2 instanceof ItemRecord2) {
            return ((ItemRecord2) item1).getCode().compareTo(((ItemRecord2) item2).getCode());
        }
        return -1;
    }
}
