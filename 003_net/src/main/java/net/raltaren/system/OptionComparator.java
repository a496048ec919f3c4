/*
 * Orders OptionLK objects by level, ascending or descending, and treats any other pair as
 * less-than.
 */
package net.raltaren.system;

import java.util.Comparator;

public class OptionComparator implements Comparator {
	public static final int ORDER_ASCENDING = 0;
	public static final int ORDER_DESCENDING = 1;
	
	int order = ORDER_ASCENDING;
	
	public OptionComparator (int order) {
		this.order = order;
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		
		// For example, levels 2 and 5 give -3 in ascending order and 3 in descending order.
		if ((o1 instanceof OptionLK) && (o2 instanceof OptionLK)) {
			if (this.order == ORDER_ASCENDING)
				return (((OptionLK)o1).level - ((OptionLK)o2).level);
			else
				return (((OptionLK)o2).level - ((OptionLK)o1).level);
		}
		else
			return -1;
	}
}
