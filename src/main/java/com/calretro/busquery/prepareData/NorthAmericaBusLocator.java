package com.calretro.busquery.prepareData;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bus positions of the North American cities served by NextBus (Umo IQ): ttc, sfm, los, act, lat, sct, sep.
 * Route ids are the city code + the NextBus route tag ("ttc505").
 */
public class NorthAmericaBusLocator {
	// city code -> NextBus agency tag, as DownloadEstimateTime names them
	private static final String[][] agencies = { { "ttc", "ttc" }, { "sfm", "sf-muni" }, { "los", "lametro" },
			{ "act", "actransit" }, { "lat", "lametro-rail" }, { "sct", "sct" }, { "sep", "septa" } };

	public static ArrayList getBusLocation(String routeId) {
		ArrayList buses = new ArrayList();
		try {
			String agency = null;
			for (int i = 0; i < agencies.length; i++) {
				if (routeId.startsWith(agencies[i][0])) agency = agencies[i][1];
			}
			if (agency == null || routeId.length() <= 3) return buses;
			String url = ServerConfig.getUrlPrefix(1) + "webservices.umoiq.com/service/publicJSONFeed?command=vehicleLocations&a="
					+ agency + "&r=" + URLEncoder.encode(routeId.substring(3), "UTF-8") + "&t=0";
			String text = new CtbNwfbIdMapBuilder().request(url, "get", null, null, 2);
			if (text == null) return buses;
			// one vehicle comes as an object, several as an array
			Object v = new JSONObject(text).opt("vehicle");
			JSONArray vehicles = (v instanceof JSONArray) ? (JSONArray) v : new JSONArray();
			if (v instanceof JSONObject) vehicles.put(v);
			for (int i = 0; i < vehicles.length(); i++) {
				JSONObject vehicle = vehicles.optJSONObject(i);
				if (vehicle == null || vehicle.optString("predictable").equals("false")) continue;
				try {
					double lat = Double.parseDouble(vehicle.getString("lat"));
					double lon = Double.parseDouble(vehicle.getString("lon"));
					// dirTag "505_1_505" : the number after the route tag is the direction
					String[] dirTag = vehicle.optString("dirTag", "").split("_");
					int direction = (dirTag.length > 1 && dirTag[1].equals("1")) ? 1 : 0;
					String heading = vehicle.optString("heading", "");
					if (heading.startsWith("-")) heading = "";
					BusLocationInfo bus = new BusLocationInfo(vehicle.getString("id"), lat, lon, direction, "", heading);
					bus.routeId = routeId;
					buses.add(bus);
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		}
		return buses;
	}
}
