package com.calretro.busquery.prepareData;

/**
 * Bike station lines "station_id,short_name,lat,lon,capacity,name" in station id order (numbers by value)
 */
class StationLineComparator extends RouteIdComparator2 {

	StationLineComparator() {
	}
}
