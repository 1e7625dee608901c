package com.calretro.busquery.prepareData;

/**
 * KMB route keys "route_serviceType_bound": by route name (digits by number), service type, bound
 */
class RouteSpecComparator extends RouteIdComparator2 {
	final BusDataPreparer3 owner;

	RouteSpecComparator(BusDataPreparer3 owner) {
		this.owner = owner;
	}
}
