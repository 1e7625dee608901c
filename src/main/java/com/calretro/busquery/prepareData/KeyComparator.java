package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Stop location keys "name@lat@lon" in text order (by name, then position)
 */
class KeyComparator implements Comparator<String> {
	final BusDataPreparer2 owner;

	KeyComparator(BusDataPreparer2 owner) {
		this.owner = owner;
	}

	@Override
	public int compare(String left, String right) {
		return left.compareTo(right);
	}
}
