/*
 * Orders strings, OrderLine entries by description, and Component2 entries by key, using a
 * configurable sequence of leading letters. compare dispatches on the pair's types, and any other
 * pairing returns -1. Both comparisons first let an underscore win inside the common prefix, then
 * rank differing first letters by their position in alphabet, and fall back to natural string
 * order. OrderLine comparison adds ranking by a two-letter prefix at positions 14 and 15, by
 * billed state, and by second letter for type G.
 */
package net.raltaren.system;

import java.util.Comparator;

/**
 * <p>Orders strings, order lines and components by a custom sequence of leading letters.</p>
 */
public class SortKeyComparator implements Comparator {

    // sequence in which leading letters are ordered
    String alphabet = "XGDKMBVSTAZNIHLFCY";
    
    public SortKeyComparator() { }
    /**
     * Letters missing from alphabet get indexOf -1, so they rank before every listed letter.
     */
    public SortKeyComparator(String alphabet) { this.alphabet = alphabet; }

    public int compare(Object o1, Object o2) {
        if(o1 instanceof String && o2 instanceof String) {
            return compareStrings((String)o1, (String)o2);
        }
        if(o1 instanceof OrderLine && o2 instanceof OrderLine) return compareCodeEntries((OrderLine)o1, (OrderLine)o2);
        if(o1 instanceof Component2 && o2 instanceof Component2) return compareStrings(((Component2)o1).getKey(), ((Component2)o2).getKey());
        return -1;
    }

    public int compareStrings(String s1, String s2) {
        int upperBound = s1.length(), upperBound2 = s2.length(), minimum;

        if(upperBound < upperBound2) minimum = upperBound;
        else                         minimum = upperBound2;

        // At the first position where exactly one string has '_', that string sorts first; for
        // example "A_B" against "AXB" returns -1. The scan stops at the first other difference.
        for(int j = 0; j < minimum; j++)
        {
            char char1 = s1.charAt(j), char2 = s2.charAt(j);

            if(char1 == '_' && char2 != '_') return -1;
            if(char1 != '_' && char2 == '_') return 1;
            if(char1 != char2) break;
        }

        // Both strings must be non-empty because charAt(0) is read. With the default alphabet,
        // "G1" against "D1" compares ranks 1 and 2 and returns -1; equal ranks fall to compareTo.
        char c1 = s1.charAt(0), c2 = s2.charAt(0);
        if(c1 != c2 && alphabet.indexOf(c1) != alphabet.indexOf(c2)) return alphabet.indexOf(c1) > alphabet.indexOf(c2) ? 1 : -1;
        return s1.compareTo(s2);
    }

    public int compareCodeEntries(OrderLine l1, OrderLine l2) {
        String d1 = l1.getDescription(), d2 = l2.getDescription();
        int len1 = 0, len2 = 0 ;
        if(d1 != null) len1 = d1.length();
        if(d2 != null) len2 = d2.length();
        int upperBound = len1 < len2 ? len1 : len2;
        // A null description is treated as type 'C' with an empty prefix for the ranking steps.
        char type1 = d1 != null ? d1.charAt(0) : 'C';
        char type2 = d2 != null ? d2.charAt(0) : 'C';
        // The prefix is the two characters at positions 14 and 15, and exists only for
        // descriptions of at least 16 characters.
        String p1  = d1 != null && d1.length() >= 16 ? d1.substring(14,16) : "";
        String p2  = d2 != null && d2.length() >= 16 ? d2.substring(14,16) : "";

        // takes first prefix type, afterwards cost units if cost types are the same
        if((type1 == 'B' | type1 == 'V' | type1 == 'S') &
                (type2 == 'B' | type2 == 'V' | type2 == 'S')) {
            if(!(p1.equals(p2))) {                           // account depending on prefix type
                // Differing prefixes rank VA=1, VZ=2, MW=3, MS=4, DA=5, DB=6, DM=7, and anything
                // else, including "", ranks 0 and sorts first; "VZ" against "MW" returns -1.
                int prefixOrder = p1.equals("VA") ? 1 : p1.equals("VZ") ? 2 : p1.equals("MW") ? 3 : p1.equals("MS") ? 4
                        : p1.equals("DA") ? 5 : p1.equals("DB") ? 6 : p1.equals("DM") ? 7 : 0,
                    prefixOrder2 = p2.equals("VA") ? 1 : p2.equals("VZ") ? 2 : p2.equals("MW") ? 3 : p2.equals("MS") ? 4
                        : p2.equals("DA") ? 5 : p2.equals("DB") ? 6 : p2.equals("DM") ? 7 : 0;
                if(prefixOrder != prefixOrder2) return prefixOrder > prefixOrder2 ? 1 : -1;
            }
        }
        else if((type1 == 'A' | type1 == 'T') &
                (type2 == 'A' | type2 == 'T')) {
            if(!(p1.equals(p2))) {                           // account depending on prefix type
                // Same table without VA and VZ, which rank 0 for types A and T.
                int prefixOrder = p1.equals("MW") ? 3 : p1.equals("MS") ? 4
                        : p1.equals("DA") ? 5 : p1.equals("DB") ? 6 : p1.equals("DM") ? 7 : 0,
                    prefixOrder2 = p2.equals("MW") ? 3 : p2.equals("MS") ? 4
                        : p2.equals("DA") ? 5 : p2.equals("DB") ? 6 : p2.equals("DM") ? 7 : 0;
                if(prefixOrder != prefixOrder2) return prefixOrder > prefixOrder2 ? 1 : -1;
            }
        }

        if(type1 == type2) {                               // only modify billing criterion if type is same,
            char char0 = d1.charAt(1), char2 = d2.charAt(1);      // otherwise own conditional sequence takes priority

            // With equal types and equal second characters, a billed line sorts before an unbilled
            // one.
            if(char0 == char2) {                             // billed entries first if second characters match
                boolean b1 = l1.isBilled();
                if(b1 != l2.isBilled()) return !b1 ? 1 : -1;
            }
            else if(type1 == 'G')
            {
                // For type G, differing second characters follow "_UEVS": 'U' against 'S' gives 1
                // < 4 and returns -1. Other types fall through.
                String order = "_UEVS";
                return order.indexOf(char0) > order.indexOf(char2) ? 1 : -1;
            }
        }

        for(int j = 0; j < upperBound; j++) {
            char char1 = d1.charAt(j), char2 = d2.charAt(j);

            if(char1 == '_' && char2 != '_') return -1;
            if(char1 != '_' && char2 == '_') return 1;
            if(char1 != char2) break;
        }

        char c1 = type1, c2 = type2;

        // Differing types are ranked by alphabet; the same type falls back to natural order of the
        // descriptions.
        if(c1 != c2) return alphabet.indexOf(c1) > alphabet.indexOf(c2) ? 1 : -1;
        return d1.compareTo(d2);
    }

}
