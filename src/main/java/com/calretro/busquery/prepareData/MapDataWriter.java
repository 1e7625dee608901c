package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the routecity file of the intercity bus DB (int): one line per city,
 * "cityCode routeId1,routeId2,..." listing the routes that stop in that city
 * (city = LocationCityCode of the stops in the MOTC InterCity StopOfRoute data).
 */
public class MapDataWriter {

	public static void writeData(String dir) {
		HashSet routeIds = new HashSet();
		String[] routes = FileUtil.readLine(dir + "/route");
		for (int i = 0; routes != null && i < routes.length; i++) {
			String[] v = routes[i].split(",");
			if (v.length > 3) routeIds.add(v[3]);
		}
		String url = ApiConfig.getApiUrl() + "/Bus/StopOfRoute/InterCity?$top=100000&$format=JSON";
		String response = new CtbNwfbIdMapBuilder().request(url, "get", null, null, 3);
		if (response == null) {
			System.err.println("routecity not written, no data from " + url);
			return;
		}
		int cut = BusDataPreparer2.classifyRouteType("int");
		HashMap cityRoutes = new HashMap(); // city code -> route ids
		try {
			JSONArray ja = new JSONArray(response.replace(BusDataPreparer2.byteOrderMark, ""));
			for (int i = 0; i < ja.length(); i++) {
				JSONObject route = ja.getJSONObject(i);
				String routeId = route.optString("RouteID");
				if (cut != -1) {
					routeId = route.optString("SubRouteID", routeId);
					if (routeId.length() > cut) routeId = routeId.substring(0, cut);
				}
				routeId = "int" + routeId;
				if (!routeIds.contains(routeId)) continue;
				JSONArray stops = route.optJSONArray("Stops");
				for (int k = 0; stops != null && k < stops.length(); k++) {
					String city = stops.getJSONObject(k).optString("LocationCityCode", "");
					if (city.isEmpty()) continue;
					TreeSet set = (TreeSet) cityRoutes.get(city);
					if (set == null) {
						set = new TreeSet(new RouteIdComparator2());
						cityRoutes.put(city, set);
					}
					set.add(routeId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		ArrayList cities = new ArrayList(cityRoutes.keySet());
		Collections.sort(cities);
		StringBuilder sb = new StringBuilder();
		for (Object city : cities) {
			StringBuilder ids = new StringBuilder();
			for (Object routeId : (TreeSet) cityRoutes.get(city)) {
				if (ids.length() > 0) ids.append(",");
				ids.append(routeId);
			}
			sb.append(city + " " + ids + "\n");
		}
		FileUtil.writeFile(dir + "/routecity", sb.toString());
	}
}
