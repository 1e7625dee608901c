package com.calretro.busquery.prepareData;

// Timetable keys "LineID@RouteID@Dir@days@StationID", grouped by line, route, direction and days
class ScheduleKeyComparator extends StringComparator {

	ScheduleKeyComparator(MetroDataBuilder owner) {
		super(owner);
	}
}
