package net.raltaren.system;

import java.util.Comparator;

public class ItemComparator implements Comparator
{
	public ItemComparator()
	{
	}

	public ItemComparator(int mode)
	{
		this.mode = mode;
	}

	public static final int FLAG_PRIMARY = 1;
	public static final int FLAG_SECONDARY = 2;

	int mode = FLAG_PRIMARY;

	@Override
	public int compare(Object o1, Object o2)
	{
		int result = 0;

		// Any other argument type compares as equal.
		if (o1 instanceof PositionedItem && o2 instanceof PositionedItem) {
			PositionedItem i1 = (PositionedItem)o1;
			PositionedItem i2 = (PositionedItem)o2;
			float[] v1 = i1.getValues();
			float[] v2 = i2.getValues();
			
			// FLAG_PRIMARY wins when both bits are set. Sorts by v[0] descending, then v[2] and
			// v[4] ascending. Only the sign of each difference is used, so 3.7 against 3.0 is not a tie.
			if ((mode & FLAG_PRIMARY) !=0) {
				float priority = (v2[0] - v1[0]);
				result = (int)Math.signum(priority);

				if (result == 0) {
					priority = (v1[2] - v2[2]);
					result = (int)Math.signum(priority);

					if (result == 0) {
						priority = (v1[4] - v2[4]);
						result = (int)Math.signum(priority);
					}
				}
			}
			else if ((mode & FLAG_SECONDARY) !=0) {
				float priority = (v2[3] - v1[3]);
				result += (priority < 0 ? -1 : priority > 0 ? 1 : 0);

				if (result == 0) {
					priority = (v1[4] - v2[4]);
					result += (priority < 0 ? -1 : priority > 0 ? 1 : 0);
				}
			}
		}

		return result;
	}
}
