package com.calretro.busquery.prepareData;

/**
 * CTA route numbers ("3", "X9", "N5", "100") in route number order
 */
class PatternRouteComparator extends RouteIdComparator2 {
	final BusDataPreparer owner;

	PatternRouteComparator(BusDataPreparer owner) {
		this.owner = owner;
	}
}
