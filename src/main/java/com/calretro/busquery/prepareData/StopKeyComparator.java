package com.calretro.busquery.prepareData;

/**
 * MTR stop keys "hkr" + station number, in number order
 */
class StopKeyComparator extends RouteIdComparator2 {
	final BusDataPreparer3 owner;

	StopKeyComparator(BusDataPreparer3 owner) {
		this.owner = owner;
	}
}
