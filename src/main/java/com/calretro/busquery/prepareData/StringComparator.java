/*
 * Orders values as Strings in natural lexicographic order; the stored MetroDataBuilder is kept but
 * never read. Non-String input throws ClassCastException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class StringComparator implements Comparator {
    final MetroDataBuilder metroDataBuilder;

    StringComparator(MetroDataBuilder metrodatabuilder) {
        super();
        metroDataBuilder = metrodatabuilder;
    }

    public int compareStrings(String s, String s1) {
        return s.compareTo(s1);
    }

    @Override
    public int compare(Object obj, Object obj1) {
        return compareStrings((String) obj, (String) obj1);
    }
}
