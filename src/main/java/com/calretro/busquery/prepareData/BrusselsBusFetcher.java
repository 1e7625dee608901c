package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

import java.net.URLEncoder;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brussels (STIB-MIVB) passing times at a stop from the open-data waiting-time dataset:
 * records?where=pointid="<stop>" -> {results:[{pointid, lineid, passingtimes:[{lineId,
 * destination:{fr,nl}, expectedArrivalTime ISO+offset, message?}]}]} (passingtimes may come as
 * a JSON text). The queue id is "routeId&stopLocationId&stopId" (several joined by "@");
 * the line is the route name, the stop the stop location id without the city prefix.
 */
public class BrusselsBusFetcher {

	private static final String API_KEY = "YOUR_STIB_API_KEY";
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
			String stop = parts[1].substring(3);
			lastUrl = KeyManager.getUrlScheme(1) + "stibmivb.opendatasoft.com/api/explore/v2.1/catalog/datasets/waiting-time-rt-production/records?where="
					+ URLEncoder.encode("pointid=\"" + stop + "\"", "UTF-8") + "&limit=20&apikey=" + API_KEY;
			String answer = ArrivalCalculator.download(lastUrl, 8000, 8000, debug, "Accept", "application/json");
			if (answer == null) return false;
			JSONArray records = new JSONObject(answer).getJSONArray("results");
			long now = System.currentTimeMillis();
			ArrayList rows = new ArrayList();
			for (int i = 0; i < records.length(); i++) {
				Object passing = records.getJSONObject(i).get("passingtimes");
				JSONArray times = (passing instanceof JSONArray) ? (JSONArray) passing : new JSONArray(passing.toString());
				for (int j = 0; j < times.length(); j++) {
					JSONObject time = times.getJSONObject(j);
					if (!time.optString("lineId", "").equals(line) || !time.has("expectedArrivalTime")) continue;
					long arrival = OffsetDateTime.parse(time.getString("expectedArrivalTime")).toInstant().toEpochMilli();
					JSONObject destination = time.optJSONObject("destination");
					String name = (destination == null) ? "" : destination.optString("fr", "");
					rows.add(String.format("%08d", Math.max(0, (arrival - now) / 1000)) + "@" + clock(arrival) + "@"
							+ name.replace("@", " ") + "@@1@");
				}
			}
			ArrivalCalculator.storeArrivals(parts[0], parts[2], rows, debug);
			return true;
		} catch (Exception e) {
			if (debug) e.printStackTrace();
		}
		return false;
	}

	private static String clock(long ms) {
		return ArrivalCalculator.clock(ms / 1000, "Europe/Brussels");
	}
}
