package com.calretro.busquery.prepareData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singapore buses coming to a stop, from the LTA DataMall bus-arrival service:
 * for each service the next buses that report a position.
 */
public class SingaporeBusClient {

	// full root from the settings (scheme included); used in place of the DataMall root when set
	public static String sinUrlRoot = "";
	// DataMall root without scheme
	static String urlRoot = "datamall2.mytransport.sg/ltaodataservice/";
	static String[] apiKeys = new String[0];
	static int keyIndex = 0;

	public static void setApi(String keys) {
		if (keys == null) return;
		String trimmed = keys.trim();
		apiKeys = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
		keyIndex = 0;
	}

	public static void setUrlRoot(String root) {
		if (root == null || root.trim().isEmpty()) return;
		root = root.trim();
		urlRoot = root.endsWith("/") ? root : root + "/";
	}

	/**
	 * stopId: "sin83139", "sin83139_0" or "83139".
	 * Returns "sin"+ServiceNo -> ArrayList of "lat,lon,secondsToArrival,load" (soonest first).
	 */
	public static HashMap getBusNearStop(String stopId) {
		HashMap result = new HashMap();
		try {
			String stopCode = stopId;
			if (stopCode.startsWith("sin")) stopCode = stopCode.substring(3);
			stopCode = stopCode.split("_")[0];
			String root = (sinUrlRoot != null && !sinUrlRoot.isEmpty())
					? (sinUrlRoot.endsWith("/") ? sinUrlRoot : sinUrlRoot + "/")
					: StringDecoder2.urlPrefix(1) + urlRoot;
			String url = root + "BusArrivalv2?BusStopCode=" + java.net.URLEncoder.encode(stopCode, "UTF-8");
			String accountKey = nextKey();
			String content = ArrivalCalculator.download(url, 8000, 8000, false,
					"Accept", "application/json", accountKey.isEmpty() ? null : "AccountKey", accountKey);
			if (content == null) return result;
			JSONArray services = new JSONObject(content).getJSONArray("Services");
			long now = System.currentTimeMillis();
			String[] nextBusKeys = {"NextBus", "NextBus2", "NextBus3"};
			for (int i = 0; i < services.length(); i++) {
				JSONObject service = services.getJSONObject(i);
				String routeId = "sin" + service.getString("ServiceNo");
				ArrayList buses = new ArrayList();
				for (int j = 0; j < nextBusKeys.length; j++) {
					JSONObject bus = service.optJSONObject(nextBusKeys[j]);
					if (bus == null) continue;
					double lat = parseDouble(bus.optString("Latitude", "0"));
					double lon = parseDouble(bus.optString("Longitude", "0"));
					if (lat == 0 || lon == 0) continue;
					long seconds = -1;
					String arrival = bus.optString("EstimatedArrival", "");
					if (!arrival.isEmpty()) {
						Date arrivalDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(arrival);
						seconds = Math.max(0, (arrivalDate.getTime() - now) / 1000);
					}
					buses.add(lat + "," + lon + "," + seconds + "," + bus.optString("Load", ""));
				}
				if (!buses.isEmpty()) result.put(routeId, buses);
			}
		} catch (Exception ex) {
		}
		return result;
	}

	private static synchronized String nextKey() {
		if (apiKeys.length == 0) return "";
		String key = apiKeys[keyIndex % apiKeys.length];
		keyIndex = (keyIndex + 1) % apiKeys.length;
		return key;
	}

	private static double parseDouble(String value) {
		try {
			return Double.parseDouble(value);
		} catch (Exception ex) {
			return 0;
		}
	}
}
