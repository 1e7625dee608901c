package com.calretro.busquery.prepareData;

// Zero-padded times "HH:mm" (also "HH:mm@trainType"), earliest first: their text order
class TimeComparator extends StringComparator {

	TimeComparator() {
		super(null);
	}

	TimeComparator(MetroDataBuilder owner) {
		super(owner);
	}
}
