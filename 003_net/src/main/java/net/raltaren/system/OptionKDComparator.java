/*
 * Orders OptionKD items by their int flags, ascending. It compares them through Integer.compareTo
 * rather than by subtraction, so widely separated values cannot overflow.
 */
package net.raltaren.system;

import java.util.Comparator;

public class OptionKDComparator implements Comparator {
    final OptionKD  owner;

    public OptionKDComparator(OptionKD o) {
        owner = o;
    }

    @Override
    public int compare(Object item1, Object item2) {
        if (item1 instanceof OptionKD && item2 instanceof OptionKD) {
            return Integer.valueOf(((OptionKD) item1).flags).compareTo(Integer.valueOf(((OptionKD) item2).flags));
        }
        return -1;
    }
}
