package com.calretro.busquery.prepareData;

// Station pages of a line by station code ("V01 ..."): ascending for direction 0, descending for direction 1
class DirectionComparator extends StringComparator {
	final int direction;

	DirectionComparator(MetroDataBuilder owner, int direction) {
		super(owner);
		this.direction = direction;
	}

	@Override
	public int compare(Object left, Object right) {
		return (direction == 0) ? super.compare(left, right) : super.compare(right, left);
	}
}
