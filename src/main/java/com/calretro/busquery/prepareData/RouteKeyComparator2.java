package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Route group keys "name@departure@destination" in text order
 */
class RouteKeyComparator2 implements Comparator<String> {
	RouteKeyComparator2() {
	}

	@Override
	public int compare(String left, String right) {
		return left.compareTo(right);
	}
}
