package com.calretro.busquery.prepareData;

import java.util.Comparator;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

/**
 * Sorts route ids in the order the routes are listed to a user: by route name
 * (digits compared as numbers), then by route id.
 */
class RouteSequenceComparator implements Comparator<String> {

	RouteSequenceComparator() {
	}

	@Override
	public int compare(String routeId1, String routeId2) {
		int r = RouteIdComparator.naturalCompare(routeName(routeId1), routeName(routeId2));
		return (r != 0) ? r : RouteIdComparator.naturalCompare(routeId1, routeId2);
	}

	private static String routeName(String routeId) {
		try {
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			if (routeInfo != null && routeInfo.name != null) return routeInfo.name;
		} catch (Exception exc) {
		}
		return "";
	}
}
