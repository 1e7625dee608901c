package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Lower-cased column extracts of stop files in text order, so two files line up for a diff
 */
class LineComparator implements Comparator<String> {
	LineComparator() {
	}

	@Override
	public int compare(String left, String right) {
		return left.compareTo(right);
	}
}
