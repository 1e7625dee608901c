/*
 * Compares elements as Strings in natural lexicographic order, e.g. "B" before "a"; non-String
 * elements throw ClassCastException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class StringComparator2 implements Comparator {
	StringComparator2() {
	}

	public int compareStrings(String left, String right) {
		return left.compareTo(right);
	}

	@Override
	public int compare(Object left, Object right) {
		return compareStrings((String) left, (String) right);
	}
}
