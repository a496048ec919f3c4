/*
 * Orders Locale objects by their country display name in the default display locale, using plain
 * String.compareTo.
 */
package net.raltaren.system;

import java.util.Comparator;
import java.util.Locale;

public class LocaleCountryComparator implements Comparator {

    public int compare(Object oco, Object ocl) {
        if(oco instanceof Locale && ocl instanceof Locale) {
            Locale lo = (Locale) oco;
            Locale ll = (Locale) ocl;
            return lo.getDisplayCountry().compareTo(ll.getDisplayCountry());
        } else {
            // If either argument is not a Locale, the first argument is ranked lower.
            return -1;
        }
    }

}
