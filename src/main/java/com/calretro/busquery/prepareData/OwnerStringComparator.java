/*
 * Orders String elements lexicographically by String.compareTo; non-String elements cause a
 * ClassCastException and a null left element a NullPointerException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class OwnerStringComparator implements Comparator {
	final WashingtonBusLocator owner;

	OwnerStringComparator(WashingtonBusLocator owner) {
		this.owner = owner;
	}

	public int compareStrings(String left, String right) {
		return left.compareTo(right);
	}

	@Override
	public int compare(Object left, Object right) {
		return compareStrings((String) left, (String) right);
	}
}
