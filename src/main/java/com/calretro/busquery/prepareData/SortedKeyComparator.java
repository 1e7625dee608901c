package com.calretro.busquery.prepareData;

// Edinburgh service names, in the order of RouteKeyComparator
class SortedKeyComparator extends RouteKeyComparator {

	SortedKeyComparator(BusDataLoader owner) {
		super(owner);
	}
}
