package net.raltaren.system;

import java.util.Comparator;

/**
 * Orders ItemRecords by code string. Any other pair compares as -1.
 */
public class ByNameComparator implements Comparator {
    public ByNameComparator() {
    }

    @Override
    public int compare(Object item1, Object item2) {
        if (item1 instanceof ItemRecord && item2 instanceof ItemRecord) {
            return ((ItemRecord) item1).getCode().compareTo(((ItemRecord) item2).getCode());
        }
        return -1;
    }
}
