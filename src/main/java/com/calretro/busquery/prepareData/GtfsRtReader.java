package com.calretro.busquery.prepareData;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Arrival times of a route of a North American agency from its GTFS-RT trip updates
 * (Swiftly real-time API, agency key = the agency tag: ttc, sf-muni, lametro, actransit,
 * lametro-rail, sct, septa), decoded by ArrivalCalculator and written for every stop of the route.
 */
public class GtfsRtReader {
	public boolean debug = false;
	public String lastUrl = "";
	public String lastOutStr = "";
	private static String apiKey = "YOUR_API_KEY";

	public boolean fetchEstimates(String routeId, HashMap queue, Object lock, String agency) {
		try {
			lastUrl = StringDecoder2.urlPrefix(1) + "api.goswift.ly/real-time/" + agency + "/gtfs-rt-trip-updates";
			byte[] data = ArrivalCalculator.httpGetBytes(lastUrl, "Authorization", apiKey);
			if (data == null) return false;
			JSONArray trips = ArrivalCalculator.decodeTripUpdates(data);
			JSONArray routeTrips = new JSONArray();
			for (int i = 0; i < trips.length(); i++) {
				JSONObject trip = trips.getJSONObject(i);
				if (routeId.substring(3).equals(trip.optString("route"))) routeTrips.put(trip);
			}
			lastOutStr = routeTrips.toString();
			if (debug) System.out.println(routeId + ": " + routeTrips.length() + " of " + trips.length() + " trips");
			return ArrivalCalculator.fillRoute(routeId, routeTrips, 3, false);
		} catch (Exception ex) {
			if (debug) ex.printStackTrace();
			return false;
		} finally {
			ArrivalCalculator.mark(queue, lock, routeId);
		}
	}
}
