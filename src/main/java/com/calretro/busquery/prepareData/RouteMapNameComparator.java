package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * idmap lines "kmb<route@stop>,<value>" in text order
 */
class RouteMapNameComparator implements Comparator<String> {
	final BusDataPreparer3 owner;

	RouteMapNameComparator(BusDataPreparer3 owner) {
		this.owner = owner;
	}

	@Override
	public int compare(String left, String right) {
		return left.compareTo(right);
	}
}
