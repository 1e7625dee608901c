package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Barcelona (TMB) bus arrivals at a stop from the iBus service:
 * ibus/lines/<line>/stops/<stop> -> {data:{ibus:[{"t-in-s": seconds, destination}]}}.
 * The queue id is "routeId&stopLocationId&stopId" (several joined by "@"); the line is the
 * route name, the stop code the part of the stop location id after its "." (or all of it).
 */
public class BarcelonaBusFetcher {

	private static final String APP_ID = "YOUR_TMB_APP_ID";
	private static final String APP_KEY = "YOUR_TMB_APP_KEY";
	public boolean debug = false;
	public String lastUrl = "";

	public boolean fetchEstimates(String id, HashMap queue, Object lock) {
		return ArrivalCalculator.fetchEach(id, queue, lock, this::fetchStop);
	}

	private boolean fetchStop(String queueId) {
		try {
			String[] parts = queueId.split("&");
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(parts[0]);
			String line = (routeInfo != null) ? routeInfo.name : parts[0].substring(3);
			String[] codes = parts[1].substring(3).split("\\.");
			String stop = codes[codes.length > 1 ? 1 : 0];
			lastUrl = KeyManager.getUrlScheme(1) + "api.tmb.cat/v1/ibus/lines/" + line + "/stops/" + stop
					+ "?app_id=" + APP_ID + "&app_key=" + APP_KEY;
			String answer = ArrivalCalculator.download(lastUrl, 8000, 8000, debug, "Accept", "application/json");
			if (answer == null) return false;
			JSONArray buses = new JSONObject(answer).getJSONObject("data").getJSONArray("ibus");
			long now = System.currentTimeMillis();
			ArrayList rows = new ArrayList();
			for (int i = 0; i < buses.length(); i++) {
				JSONObject bus = buses.getJSONObject(i);
				int seconds = Math.max(0, bus.getInt("t-in-s"));
				rows.add(String.format("%08d", seconds) + "@" + clock(now + seconds * 1000L) + "@"
						+ bus.optString("destination", "").replace("@", " ") + "@@1@");
			}
			ArrivalCalculator.storeArrivals(parts[0], parts[2], rows, debug);
			return true;
		} catch (Exception e) {
			if (debug) e.printStackTrace();
		}
		return false;
	}

	private static String clock(long ms) {
		return ArrivalCalculator.clock(ms / 1000, "Europe/Madrid");
	}
}
