/*
 * Orders Number values by their float value, ascending or descending according to the flag; a pair
 * with any non-Number, or an order that is neither constant, compares as 0.
 */
package net.raltaren.worker;

import java.util.Comparator;

public class FloatComparator implements Comparator {
    public static final int ASCENDING = 0;
    public static final int DESCENDING = 1;

    int order = ASCENDING;

    public FloatComparator(int order){
        this.order = order;
    }

    @Override
    public int compare(Object a, Object b){
        int ret = 0;
        if((a instanceof Number)&&(b instanceof Number)){
            float af = ((Number)a).floatValue();
            float bf = ((Number)b).floatValue();
            // NaN is neither less nor greater than anything, so it compares equal to every value.
            if(this.order==ASCENDING) ret = (af<bf)?-1:((af>bf)?1:0);
            else if(this.order==DESCENDING) ret = (af<bf)?1:((af>bf)?-1:0);
        }
        return ret;
    }
}
