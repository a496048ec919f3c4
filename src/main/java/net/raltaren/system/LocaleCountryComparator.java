/*
 * Orders Locale objects alphabetically by country name as displayed in the default locale.
 */
package net.raltaren.system;

import java.util.Comparator;
import java.util.Locale;

public class LocaleCountryComparator implements Comparator {
	@Override
	public int compare(Object a, Object b) {
		if (a instanceof Locale && b instanceof Locale) {
			String ca = ((Locale)a).getDisplayCountry();
			String cb = ((Locale)b).getDisplayCountry();
			return ca.compareTo(cb);
	
		} else {
			// Any pair that includes a non-Locale returns -1.
			return -1;
		}
	}
}
