package net.raltaren.system;

import java.util.Comparator;

/**
 * <p>Compares leading numbers of strings.</p>
 * <p>To enable proper sorting (1, 2, 10 instead of 1, 10, 2) this class
 * converts leading integers (until spaces) of two strings to integers and compares
 * them to achive sorting of the strings according to the numeric information.</p>
 */
class LeadingNumberComparator implements Comparator {

    final XKP owner;

    LeadingNumberComparator(XKP owner) {
        this.owner = owner;
    }

    public int compare(Object o1, Object o2) {
        if (o1 instanceof String && o2 instanceof String) {
            // Each string must contain a space with an integer before it; without a space indexOf
            // gives -1 and substring throws. For example, "10 a" against "2 b" compares 10 with 2.
            int index1 = ((String)o1).indexOf(" "), index2 = ((String)o2).indexOf(" ");
            Integer first = new Integer(((String)o1).substring(0, index1)),
            second = new Integer(((String)o2).substring(0, index2));
            return first.compareTo(second);
        }
        // Any pair that is not two strings returns -1.
        return -1;
    }
}
