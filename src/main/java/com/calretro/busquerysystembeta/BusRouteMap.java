package com.calretro.busquerysystembeta;

import com.calretro.busquery.prepareData.ServerConfig;

// The route-map picture that the host keeps for every route, when no other source gives a map
public class BusRouteMap {

	public static String getUrl(String routeId, String routeName) {
		if (routeId == null || routeId.isEmpty()) {
			return "";
		}
		return ServerConfig.getDefaultServer() + "routemap/" + routeId + ".png";
	}
}
