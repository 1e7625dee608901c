package com.calretro.busquery.prepareData;

/**
 * Route ids of the operateweekday file in route id order (digits by number)
 */
class WeekdayKeyComparator extends RouteIdComparator2 {

	WeekdayKeyComparator() {
	}
}
