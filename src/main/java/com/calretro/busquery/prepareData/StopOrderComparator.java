package com.calretro.busquery.prepareData;

// Light-rail route ids "hkl<route>" by their route number, as RouteKeyComparator orders routes
class StopOrderComparator extends RouteKeyComparator {

	StopOrderComparator(BusDataPreparer3 owner) {
		super(owner);
	}

	@Override
	public int compare(Object left, Object right) {
		return super.compare(((String) left).substring(3), ((String) right).substring(3));
	}
}
