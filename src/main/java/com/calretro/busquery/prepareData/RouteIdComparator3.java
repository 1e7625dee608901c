package com.calretro.busquery.prepareData;

/**
 * Route ids of a city DB in route id order (digits by number), for the stop file
 */
class RouteIdComparator3 extends RouteIdComparator2 {
	final BusDataPreparer3 owner;

	RouteIdComparator3(BusDataPreparer3 owner) {
		this.owner = owner;
	}
}
