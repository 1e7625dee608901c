package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * idmap lines "<tag><key>,<value>" in text order
 */
class LineRowComparator implements Comparator<String> {
	final BusDataPreparer3 owner;

	LineRowComparator(BusDataPreparer3 owner) {
		this.owner = owner;
	}

	@Override
	public int compare(String left, String right) {
		return left.compareTo(right);
	}
}
