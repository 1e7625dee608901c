package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Sorts stop names (or stop keys), digits compared as numbers.
 */
class StopNameComparator implements Comparator<String> {
	final BusDataPreparer3 owner;

	StopNameComparator() {
		owner = null;
	}

	StopNameComparator(BusDataPreparer3 busDataPreparer3) {
		owner = busDataPreparer3;
	}

	@Override
	public int compare(String name1, String name2) {
		return RouteIdComparator.naturalCompare(name1, name2);
	}
}
