package net.raltaren.system;

import java.util.Comparator;

/**
 * Orders OptionCM by flags and OptionTX by type. Ascending mode breaks ties by detail code;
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
                // The result is the difference of the flags, so their gap must fit in an int.
                int value = ((OptionCM) item1).flags - ((OptionCM) item2).flags;
                if (value == 0) {
                    value = ((OptionCM) item1).getDetailCode().compareTo(((OptionCM) item2).getDetailCode());
                }
                return value;
            } else {
                return ((OptionCM) item2).flags - ((OptionCM) item1).flags;
            }
        }
        if (item1 instanceof OptionTX && item2 instanceof OptionTX) {
            if (sortMode == SORT_ASC) {
                int value = ((OptionTX) item1).type - ((OptionTX) item2).type;
                if (value == 0) {
                    value = ((OptionTX) item1).getDetailCode().compareTo(((OptionTX) item2).getDetailCode());
                }
                return value;
            } else {
                return ((OptionTX) item2).type - ((OptionTX) item1).type;
            }
        }
        // Any other pairing returns -1 whichever order the arguments come in.
        return -1;
    }
}
