/*
 * Orders ItemRecord2 objects by comparing their codes.
 */
package net.raltaren.system;

import java.util.Comparator;

/**
 *  Compares item records.
 */
public class ItemComparator implements Comparator
{	
	public int compare(Object o1, Object o2)
	{
		if ( (o1 instanceof ItemRecord2) && (o2 instanceof ItemRecord2) )
		{
			final ItemRecord2 r1 = (ItemRecord2) o1;
			final ItemRecord2 r2 = (ItemRecord2) o2;
			return r1.getCode().compareTo(r2.getCode());
		}
		
		// Any pair involving another type gives -1, whichever argument it is.
		return -1;
	}	
}
