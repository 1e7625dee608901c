package com.calretro.busquery.prepareData;

/**
 * Route stops "%04d_stopId" in stop sequence order
 */
class StopSequenceComparator extends RouteIdComparator2 {
	final BusDataPreparer3 owner;

	StopSequenceComparator(BusDataPreparer3 owner) {
		this.owner = owner;
	}
}
