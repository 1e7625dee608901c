package com.calretro.busquerysystembeta.recentinfo;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.util.HashMap;

// The user's route names: file routealias.txt, one line "routeId,alias" a route
public class RecentCustomRouteAlias {

	static HashMap<String, String>	routeAlias	= null;

	public static void readRouteAlias() {
		HashMap<String, String> alias = new HashMap<String, String>();
		try {
			String[] lines = RecentFilterNearStopHint.readLines("routealias.txt");
			if (lines != null) {
				for (int i = 0; i < lines.length; i++) {
					int pos = lines[i].indexOf(',');
					if (pos <= 0) {
						continue;
					}
					String name = lines[i].substring(pos + 1).trim();
					if (!name.isEmpty()) {
						alias.put(lines[i].substring(0, pos).trim(), name);
					}
				}
			}
		} catch (Exception e) {
		}
		routeAlias = alias;
	}

	// the user's name of the route, else its name in the city database
	public static String routeName(String routeId) {
		if (routeAlias == null) {
			readRouteAlias();
		}
		String name = routeAlias.get(routeId);
		if (name != null) {
			return name;
		}
		name = ReadBusInfoDB.getRouteName(routeId);
		return name == null ? "" : name;
	}
}
