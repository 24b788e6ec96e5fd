package com.cisco.ctc.core;

import java.util.Comparator;

/**
 * Version comparator that works back and forth
 */
public class VersionOrdinalComparator implements Comparator
{
    /**
     * {@inheritDoc}
     */
    public int compare(Object version1, Object version2)
    {
        // If either argument is not Comparable, the result is -1 whichever order they come in, so
        // such versions sort first.
        int result = -1;
        try
        {
            result = compareVersionOrdinals((Comparable)version1, (Comparable)version2);
        }
        catch (ClassCastException e)
        {
            // sort non-compareTo`able versions first, for lack of any better idea
            // OK, do nothing already, result==-1
        }
        return result;
    }

    public static int compareVersionOrdinals(final Comparable version1, final Comparable version2)
    {
        int result;
        try
        {
            result = version1.compareTo(version2);
        }
        catch (RuntimeException e1)
        {
            // catch both ClassCastException and IllegalArgumentException,
            // then try the comparison the other way round
            result = -version2.compareTo(version1);
        }

        return result;
    }
}
