package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Honolulu (TheBus) arrivals at a stop: arrivalsJSON/?key=&stop=<stop> -> {stop, timestamp,
 * arrivals:[{route, headsign, vehicle, stopTime "h:mm AM", date "MM/dd/yyyy",
 * estimated "1"|"0", canceled "1"|"0"}]}. The queue id is "routeId&stopLocationId&stopId"
 * (several joined by "@"); the line is the route name. message holds the last URL.
 */
public class BusDataFetcher {

	private static final String API_KEY = "YOUR_THEBUS_API_KEY";
	private static final String HONOLULU = "Pacific/Honolulu";
	public boolean debug = false;
	public String message = "";

	public boolean fetchArrivals(String id, HashMap queue, Object lock) {
		return ArrivalCalculator.fetchEach(id, queue, lock, this::fetchStop);
	}

	private boolean fetchStop(String queueId) {
		try {
			String[] parts = queueId.split("&");
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(parts[0]);
			String line = (routeInfo != null) ? routeInfo.name : parts[0].substring(3);
			message = KeyManager.getUrlScheme(0) + "api.thebus.org/arrivalsJSON/?key=" + API_KEY + "&stop=" + parts[1].substring(3);
			String answer = ArrivalCalculator.download(message, 8000, 8000, debug, "Accept", "application/json");
			if (answer == null) return false;
			JSONArray arrivals = new JSONObject(answer).getJSONArray("arrivals");
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone(HONOLULU));
			long now = System.currentTimeMillis();
			ArrayList rows = new ArrayList();
			for (int i = 0; i < arrivals.length(); i++) {
				JSONObject arrival = arrivals.getJSONObject(i);
				if (!arrival.optString("route", "").equals(line) || arrival.optString("canceled", "0").equals("1")) continue;
				long time = format.parse(arrival.getString("date") + " " + arrival.getString("stopTime")).getTime();
				if (time < now - 60000) continue;
				String vehicle = arrival.optString("vehicle", "");
				if (vehicle.equals("???")) vehicle = "";
				rows.add(String.format("%08d", Math.max(0, (time - now) / 1000)) + "@" + clock(time) + "@"
						+ arrival.optString("headsign", "").replace("@", " ") + "@" + vehicle.replace("@", " ") + "@"
						+ (arrival.optString("estimated", "0").equals("1") ? "1" : "0") + "@");
			}
			ArrivalCalculator.storeArrivals(parts[0], parts[2], rows, debug);
			return true;
		} catch (Exception e) {
			if (debug) e.printStackTrace();
		}
		return false;
	}

	private static String clock(long ms) {
		return ArrivalCalculator.clock(ms / 1000, HONOLULU);
	}
}
