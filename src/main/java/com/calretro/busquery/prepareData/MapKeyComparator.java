package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Keys of an id map file (idmap, stationstopid) in text order
 */
class MapKeyComparator implements Comparator<String> {
	final BusDataPreparer2 owner;

	MapKeyComparator(BusDataPreparer2 owner) {
		this.owner = owner;
	}

	@Override
	public int compare(String left, String right) {
		return left.compareTo(right);
	}
}
