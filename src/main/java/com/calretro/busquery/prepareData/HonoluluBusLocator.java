package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Honolulu (TheBus) bus positions from TheBus vehicle API (XML).
 */
public class HonoluluBusLocator {
	private static final String apiKey = "YOUR_THEBUS_API_KEY";
	private static final Pattern vehiclePattern = Pattern.compile("<vehicle>(.*?)</vehicle>", Pattern.DOTALL);

	/**
	 * @param vehicleNum only this vehicle (null: every vehicle of the route)
	 */
	public ArrayList getBusLocation(String routeId, String vehicleNum) {
		ArrayList buses = new ArrayList();
		try {
			RouteInfo route = ReadBusInfoDB.getRouteInfo(routeId);
			String routeName = (route != null) ? route.name : routeId.substring(3);
			String url = ServerConfig.getUrlPrefix(1) + "api.thebus.org/vehicle/?key=" + apiKey
					+ ((vehicleNum != null) ? "&num=" + URLEncoder.encode(vehicleNum, "UTF-8") : "");
			String text = new CtbNwfbIdMapBuilder().request(url, "get", null, null, 2);
			if (text == null) return buses;
			Matcher m = vehiclePattern.matcher(text);
			while (m.find()) {
				String vehicle = m.group(1);
				if (!routeName.equalsIgnoreCase(tag(vehicle, "route_short_name"))) continue;
				try {
					double lat = Double.parseDouble(tag(vehicle, "latitude"));
					double lon = Double.parseDouble(tag(vehicle, "longitude"));
					if (lat == 0 || lon == 0) continue;
					// a bus heading for the route's departure runs the return direction
					String headsign = tag(vehicle, "headsign").toLowerCase();
					int direction = (route != null && !headsign.isEmpty() && !route.departure.isEmpty()
							&& (headsign.contains(route.departure.toLowerCase()) || route.departure.toLowerCase().contains(headsign))) ? 1 : 0;
					BusLocationInfo bus = new BusLocationInfo(tag(vehicle, "number"), lat, lon, direction, "", "");
					bus.routeId = routeId;
					buses.add(bus);
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		}
		return buses;
	}

	// text of <name>…</name> in one vehicle element, "" if absent
	private static String tag(String xml, String name) {
		int start = xml.indexOf("<" + name + ">");
		int end = xml.indexOf("</" + name + ">");
		if (start < 0 || end < start) return "";
		return xml.substring(start + name.length() + 2, end).trim();
	}
}
