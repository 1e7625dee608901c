package com.calretro.busquery.prepareData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Washington DC (WMATA Metrobus) bus positions. The download runs in a LoadThread with a time limit,
 * the result is turned into BusLocationInfo by a CollectTask. Route ids are "wdc" + the WMATA RouteID.
 */
public class WashingtonBusLocator {
	private static String[] apiKeys = { "YOUR_WMATA_API_KEY" };
	private static int keyIndex = 0;
	private static final int timeoutMs = 15000;

	volatile boolean downloadOk = false;
	private HashMap downloads = new HashMap(); // route key -> JSONArray of WMATA BusPositions

	/**
	 * WMATA API keys from the host settings, separated by commas; used in turn
	 */
	public static void setData(String keys) {
		if (keys == null || keys.trim().isEmpty()) return;
		apiKeys = keys.trim().split("\\s*,\\s*");
		keyIndex = 0;
	}

	private static synchronized String nextKey() {
		keyIndex = (keyIndex + 1) % apiKeys.length;
		return apiKeys[keyIndex];
	}

	public ArrayList getBusLocation(String routeId) {
		ArrayList buses = new ArrayList();
		if (routeId == null || routeId.length() <= 3) return buses;
		downloadOk = false;
		LoadThread loader = new LoadThread(this, routeId, routeId.substring(3));
		loader.start();
		try {
			loader.join(timeoutMs);
		} catch (InterruptedException ex) {
		}
		if (!downloadOk) return buses;
		ExecutorService pool = Executors.newFixedThreadPool(1);
		try {
			buses = (ArrayList) pool.submit(new CollectTask(this, routeId)).get();
		} catch (Exception ex) {
		}
		pool.shutdown();
		return buses;
	}

	// downloads the bus positions of WMATA route "query" and keeps them under routeKey
	boolean downloadInside(String routeKey, String query) {
		try {
			String url = ServerConfig.getUrlPrefix(1) + "api.wmata.com/Bus.svc/json/jBusPositions?RouteID="
					+ URLEncoder.encode(query, "UTF-8") + "&api_key=" + nextKey();
			String text = new CtbNwfbIdMapBuilder().request(url, "get", null, null, 2);
			if (text == null) return false;
			JSONArray positions = new JSONObject(text).getJSONArray("BusPositions");
			synchronized (downloads) {
				downloads.put(routeKey, positions);
			}
			return true;
		} catch (Exception ex) {
		}
		return false;
	}

	// the positions kept under routeKey, as BusLocationInfo ordered by vehicle id
	void collectResults(String routeKey, ArrayList results) {
		JSONArray positions;
		synchronized (downloads) {
			positions = (JSONArray) downloads.remove(routeKey);
		}
		if (positions == null) return;
		HashMap byVehicle = new HashMap();
		for (int i = 0; i < positions.length(); i++) {
			JSONObject p = positions.optJSONObject(i);
			if (p == null) continue;
			try {
				double lat = p.getDouble("Lat");
				double lon = p.getDouble("Lon");
				if (lat == 0 || lon == 0) continue;
				String vehicle = p.get("VehicleID").toString();
				int direction = p.optInt("DirectionNum", 0) == 1 ? 1 : 0;
				BusLocationInfo bus = new BusLocationInfo(vehicle, lat, lon, direction, "", "");
				bus.routeId = routeKey;
				byVehicle.put(vehicle, bus);
			} catch (Exception ex) {
			}
		}
		ArrayList vehicles = new ArrayList(byVehicle.keySet());
		Collections.sort(vehicles, new OwnerStringComparator(this));
		for (int i = 0; i < vehicles.size(); i++) {
			results.add(byVehicle.get(vehicles.get(i)));
		}
	}
}
