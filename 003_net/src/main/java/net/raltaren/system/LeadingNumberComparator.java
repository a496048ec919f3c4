/*
 * Orders strings by the integer in front of their first space, so "2 b" sorts before "10 a".
 */
package net.raltaren.system;

import java.util.Comparator;

/**
 * A simple comparator used to sort names with numbers at the start.
 *
 */
class LeadingNumberComparator implements Comparator
{

    final SectionDrawing owner;

    LeadingNumberComparator(final SectionDrawing owner)
    {
        this.owner = owner;
    }

    @Override
    public int compare(final Object a, final Object b)
    {
        // If either argument is not a String, the result is -1 whichever order the arguments come
        // in.
        if (!(a instanceof String) || !(b instanceof String))
        {
            return -1;
        }

        String firstString = (String)a;
        int i = firstString.indexOf(" ");

        // Each string needs a space, because indexOf gives -1 without one and substring then
        // throws. The text before the space must parse as an integer.
        Integer first = Integer.valueOf(firstString.substring(0, i));

        String secondString = (String)b;

        int j = secondString.indexOf(" ");

        Integer second = Integer.valueOf(secondString.substring(0, j));
        return first.compareTo(second);
    }

}
