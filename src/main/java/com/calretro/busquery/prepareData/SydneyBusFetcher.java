package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sydney (Transport for NSW) departures at a stop from the trip planner's departure monitor:
 * v1/tp/departure_mon?...&name_dm=<stop> -> {stopEvents:[{departureTimePlanned,
 * departureTimeEstimated (only when real-time), "yyyy-MM-ddTHH:mm:ssZ", transportation:{
 * disassembledName, destination:{name}}}]}. The queue id is "routeId&stopLocationId&stopId"
 * (several joined by "@"); the line is the route name.
 */
public class SydneyBusFetcher {

	private static final String API_KEY = "YOUR_TFNSW_API_KEY";
	private static int connectTimeout = 1000;
	private static int readTimeout = 5000;
	public boolean debug = false;
	public String lastUrl = "";

	public static void setTimeouts(int connectMs, int readMs) {
		connectTimeout = connectMs;
		readTimeout = readMs;
	}

	public boolean fetchEstimates(String id, HashMap queue, Object lock) {
		return ArrivalCalculator.fetchEach(id, queue, lock, this::fetchStop);
	}

	private boolean fetchStop(String queueId) {
		try {
			String[] parts = queueId.split("&");
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(parts[0]);
			String line = (routeInfo != null) ? routeInfo.name : parts[0].substring(3);
			lastUrl = KeyManager.getUrlScheme(1) + "api.transport.nsw.gov.au/v1/tp/departure_mon?outputFormat=rapidJSON"
					+ "&coordOutputFormat=EPSG%3A4326&mode=direct&type_dm=stop&name_dm=" + parts[1].substring(3)
					+ "&departureMonitorMacro=true&TfNSWDM=true&version=10.2.1.42";
			String answer = ArrivalCalculator.download(lastUrl, connectTimeout, readTimeout, debug,
					"Authorization", "apikey " + API_KEY, "Accept", "application/json");
			if (answer == null) return false;
			JSONArray events = new JSONObject(answer).getJSONArray("stopEvents");
			long now = System.currentTimeMillis();
			ArrayList rows = new ArrayList();
			for (int i = 0; i < events.length(); i++) {
				JSONObject event = events.getJSONObject(i);
				JSONObject transportation = event.getJSONObject("transportation");
				if (!transportation.optString("disassembledName", "").equals(line)) continue;
				boolean realtime = event.has("departureTimeEstimated");
				String time = realtime ? event.getString("departureTimeEstimated") : event.getString("departureTimePlanned");
				long departure = OffsetDateTime.parse(time).toInstant().toEpochMilli();
				if (departure < now - 60000) continue;
				JSONObject destination = transportation.optJSONObject("destination");
				String name = (destination == null) ? "" : destination.optString("name", "");
				rows.add(String.format("%08d", Math.max(0, (departure - now) / 1000)) + "@" + clock(departure) + "@"
						+ name.replace("@", " ") + "@@" + (realtime ? "1" : "0") + "@");
			}
			ArrivalCalculator.storeArrivals(parts[0], parts[2], rows, debug);
			return true;
		} catch (Exception e) {
			if (debug) e.printStackTrace();
		}
		return false;
	}

	private static String clock(long ms) {
		return ArrivalCalculator.clock(ms / 1000, "Australia/Sydney");
	}
}
