package com.calretro.busquery.prepareData;

/**
 * stoplocation lines "id,lon,name,lat,..." in stop location id order
 */
class StopLocationComparator extends RouteIdComparator2 {
	final BusDataPreparer3 owner;

	StopLocationComparator(BusDataPreparer3 owner) {
		this.owner = owner;
	}
}
