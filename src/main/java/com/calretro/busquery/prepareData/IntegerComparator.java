package com.calretro.busquery.prepareData;

import java.util.Comparator;

// Integers (stop sequence numbers), ascending
class IntegerComparator implements Comparator {

	@Override
	public int compare(Object left, Object right) {
		return ((Integer) left).compareTo((Integer) right);
	}
}
