package com.calretro.busquery.prepareData;

import java.util.Comparator;

// Lines of light_rail_routes_and_stops.csv by route, direction and sequence (BusDataPreparer3.formatStopKey)
class RouteOrderComparator implements Comparator {
	final BusDataPreparer3 owner;

	RouteOrderComparator(BusDataPreparer3 owner) {
		this.owner = owner;
	}

	@Override
	public int compare(Object left, Object right) {
		return owner.formatStopKey((String) left).compareTo(owner.formatStopKey((String) right));
	}
}
