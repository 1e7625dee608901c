package com.calretro.busquery.prepareData;

import java.util.Comparator;

import org.json.JSONObject;

// Edinburgh departures (JSON with "minutes") by minutes to departure
class DepartureComparator implements Comparator {
	final BusDataLoader owner;

	DepartureComparator(BusDataLoader owner) {
		this.owner = owner;
	}

	@Override
	public int compare(Object left, Object right) {
		return ((JSONObject) left).optInt("minutes") - ((JSONObject) right).optInt("minutes");
	}
}
