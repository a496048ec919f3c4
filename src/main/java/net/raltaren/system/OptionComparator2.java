package net.raltaren.system;

import java.util.Comparator;

/**
 * Orders OptionCM by rowCount and OptionTX by kind. Ascending mode breaks ties by hint;
 * descending mode does not.
 */
public class OptionComparator2 implements Comparator {
    public static final int SORT_ASC     = 0;
    public static final int SORT_DESC    = 1;

    int sortMode                         = SORT_ASC;

    public OptionComparator2() {
        sortMode = SORT_ASC;
    }

    public OptionComparator2(int mode) {
        sortMode = mode;
    }

    @Override
    public int compare(Object item1, Object item2) {
        if (item1 instanceof OptionCM && item2 instanceof OptionCM) {
            if (sortMode == SORT_ASC) {
                // The result is the difference of the row counts, so their gap must fit in an int.
                int value = ((OptionCM) item1).rowCount - ((OptionCM) item2).rowCount;
                if (value == 0) {
                    value = ((OptionCM) item1).getHint().compareTo(((OptionCM) item2).getHint());
                }
                return value;
            } else {
                return ((OptionCM) item2).rowCount - ((OptionCM) item1).rowCount;
            }
        }
        if (item1 instanceof OptionTX && item2 instanceof OptionTX) {
            if (sortMode == SORT_ASC) {
                int value = ((OptionTX) item1).kind - ((OptionTX) item2).kind;
                if (value == 0) {
                    value = ((OptionTX) item1).getHint().compareTo(((OptionTX) item2).getHint());
                }
                return value;
            } else {
                return ((OptionTX) item2).kind - ((OptionTX) item1).kind;
            }
        }
        // Any other pairing is ordered by kind of object: OptionCM, then OptionTX, then anything else.
        return rank(item1) - rank(item2);
    }

    private static int rank(Object item) {
        if (item instanceof OptionCM) {
            return 0;
        }
        if (item instanceof OptionTX) {
            return 1;
        }
        return 2;
    }
}
