/*
 * Sorts objects as Strings in natural lexicographic order; the owner passed to the constructor is
 * stored but not used by the comparison.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class CompareStringsComparator implements Comparator {
    final HongKongBusRealtime compareStrings;

    CompareStringsComparator(HongKongBusRealtime owner) {
        this.compareStrings = owner;
    }

    public int compareNames(String str1, String str2) {
        return str1.compareTo(str2);
    }

    @Override
    public int compare(Object str1, Object str2) {
        // A non-String argument throws ClassCastException, and a null argument throws
        // NullPointerException.
        return this.compareNames((String)str1, (String)str2);
    }
}
