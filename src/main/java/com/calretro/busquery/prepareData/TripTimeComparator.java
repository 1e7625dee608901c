package com.calretro.busquery.prepareData;

// Trip keys "HH:mm@trainType" by start time
class TripTimeComparator extends TimeComparator {

	TripTimeComparator(MetroDataBuilder owner) {
		super(owner);
	}
}
