package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Lines of a data file in text order
 */
class LineSortComparator implements Comparator<String> {
	LineSortComparator() {
	}

	@Override
	public int compare(String left, String right) {
		return left.compareTo(right);
	}
}
