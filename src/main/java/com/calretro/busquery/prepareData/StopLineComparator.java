package com.calretro.busquery.prepareData;

/**
 * Stop file lines "goBack,seqNo,routeId,stopId,stopLocationId": by direction, then sequence number by value
 */
class StopLineComparator extends RouteIdComparator2 {
	final BusDataPreparer3 owner;

	StopLineComparator(BusDataPreparer3 owner) {
		this.owner = owner;
	}
}
