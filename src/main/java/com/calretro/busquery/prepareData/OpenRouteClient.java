package com.calretro.busquery.prepareData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Walking path between two points from the openrouteservice directions API (GeoJSON).
 */
public class OpenRouteClient {

	static String openRouteKey = "";

	public static void setOpenRouteKey(String key) {
		openRouteKey = (key == null) ? "" : key.trim();
	}

	// returns the path as double[]{lat, lon} points, empty when there is no key or no route
	public ArrayList downloadRoutePath(double fromLat, double fromLon, double toLat, double toLon) {
		ArrayList path = new ArrayList();
		if (openRouteKey.isEmpty()) return path;
		try {
			String url = StringDecoder2.urlPrefix(1) + "api.openrouteservice.org/v2/directions/foot-walking"
					+ "?api_key=" + java.net.URLEncoder.encode(openRouteKey, "UTF-8")
					+ "&start=" + fromLon + "," + fromLat + "&end=" + toLon + "," + toLat;
			String content = ArrivalCalculator.download(url, 10000, 10000, false, "Accept", "application/json, application/geo+json");
			if (content == null) return path;
			JSONObject json = new JSONObject(content);
			JSONArray coordinates = json.getJSONArray("features").getJSONObject(0)
					.getJSONObject("geometry").getJSONArray("coordinates");
			for (int i = 0; i < coordinates.length(); i++) {
				JSONArray point = coordinates.getJSONArray(i);
				// GeoJSON points are lon,lat
				path.add(new double[] {point.getDouble(1), point.getDouble(0)});
			}
		} catch (Exception ex) {
		}
		return path;
	}
}
