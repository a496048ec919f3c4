package net.raltaren.system;

import java.util.Comparator;

/**
 * Компаратор для сортировки модулей мебели по их координатам
 */
public class ShapeOrderComparator implements Comparator {

	// comparator modes:
	public static final int MODE_X_FIRST = 0x0001;
	/**
	 * The X bit is tested first, so a mode with both bits set sorts X-first.
	 */
	public static final int MODE_Y_FIRST = 0x0002;
	int mode = MODE_X_FIRST;

	public ShapeOrderComparator() {}

	public ShapeOrderComparator(int mode) {
		this.mode = mode;
	}

	/**
	 * Метод compare() сравнивает два объекта
	 */
	@Override
	public int compare(Object a, Object b) {
		int rc = 0;
		// Any pair that is not two FurnitureModules compares as equal.
		if (a instanceof FurnitureModule && b instanceof FurnitureModule) {
			float coordsA[] = ((FurnitureModule) a).getExtents();
			float coordsB[] = ((FurnitureModule) b).getExtents();

			if ((mode&MODE_X_FIRST) != 0) {
				// Order is extents[0] descending, then [2] ascending, then [4] ascending. Only the
				// sign counts, so 0.6 apart is not a tie and the order stays transitive.
				float diff = coordsB[0] - coordsA[0]; // большее значение перед меньшим
				rc = (diff < 0 ? -1 : (diff > 0 ? 1 : 0));
				if (rc == 0)
				{
					diff = coordsA[2] - coordsB[2]; // меньшее значение перед большим
					rc = (diff < 0 ? -1 : (diff > 0 ? 1 : 0));
					if (rc == 0)
					{
						diff = coordsA[4] - coordsB[4]; // меньшее значение перед большим
						rc = (diff < 0 ? -1 : (diff > 0 ? 1 : 0));
					}
				}
			} else if ((mode&MODE_Y_FIRST) != 0) {
				// Here too the sign is used, so fractional differences count. Order is extents[3]
				// descending, then [4] ascending.
				float diff = coordsB[3] - coordsA[3];
				rc += (diff < 0 ? -1 : (diff > 0 ? 1 : 0));
				if (rc == 0)
				{
					diff = coordsA[4] - coordsB[4]; // меньшее значение перед большим
					rc += (diff < 0 ? -1 : (diff > 0 ? 1 : 0));
				}
			}
		}
		return rc;
	}
}
