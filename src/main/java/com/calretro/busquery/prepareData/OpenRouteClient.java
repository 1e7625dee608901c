package com.calretro.busquery.prepareData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
			String content = download(url, 10000);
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

	private String download(String urlStr, int timeout) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestProperty("Accept", "application/json, application/geo+json");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				baos.write(buffer, 0, n);
			}
			in.close();
			conn.disconnect();
			return new String(baos.toByteArray(), "UTF-8");
		} catch (Exception ex) {
		}
		return null;
	}
}
