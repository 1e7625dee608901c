package com.calretro.busquerysystembeta;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

// Operators of a route, from its company names in the city database (several joined by "/")
public class LowFloorBus {

	// "operator^reference^description" for each operator of the route, joined by "&&" (the database holds no
	// reference link, so it is empty); "" when the route is not known
	public static String getOperatorInfo(String routeId, String lang) {
		StringBuilder sb = new StringBuilder();
		try {
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
			if (ri == null) {
				return "";
			}
			String routeName = ri.name;
			String[] operators = ri.getCompanyName().split("/");
			for (int i = 0; i < operators.length; i++) {
				String operator = operators[i].split("#")[0].trim();
				if (operator.isEmpty()) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append("&&");
				}
				String description = Translation.translation(lang, operator + " 營運 " + routeName + " 路線",
						routeName + " is operated by " + operator);
				sb.append(operator + "^^" + description);
			}
		} catch (Exception e) {
		}
		return sb.toString();
	}
}
