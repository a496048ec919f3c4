/*
 * Orders AbstractCube objects by their getBounds arrays: element 0 in descending order, then
 * element 2 ascending, then element 4 ascending, with each difference truncated to int. Any pair
 * that is not two AbstractCubes compares as equal.
 */
package net.raltaren.system;

import java.util.Comparator;

public class EntryComparator
    implements Comparator
{

    public EntryComparator()
    {
        primaryColumn = 0;
        limit = 13;
    }

    public EntryComparator(int i, int j)
    {
        primaryColumn = 0;
        limit = 13;
        primaryColumn = i;
        limit = j;
    }

    public int compare(Object obj, Object obj1)
    {
        if((obj instanceof AbstractCube) && (obj1 instanceof AbstractCube))
        {
            float af[] = ((AbstractCube)obj).getBounds();
            float af1[] = ((AbstractCube)obj1).getBounds();
            // The operands are reversed here, so a larger element 0 sorts first. Truncation makes
            // gaps under 1 count as ties: 10.0 against 10.6 gives (int)0.6 = 0, so element 2
            // decides.
            int i = (int)(af1[0] - af[0]);
            if(i == 0)
            {
                i = (int)(af[2] - af1[2]);
                if(i == 0)
                    i = (int)(af[4] - af1[4]);
                return i;
            } else
            {
                return i;
            }
        } else
        {
            return 0;
        }
    }

    public static final int SORT_FIRST = 0;
    public static final int SORT_SECOND = 1;
    int primaryColumn;
    int limit;
}
