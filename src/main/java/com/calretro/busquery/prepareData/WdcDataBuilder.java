package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Washington DC Metrobus (WMATA API): stop arrivals (NextBusService jPredictions) and the
 * city database (Bus.svc jRoutes, jRouteDetails). Route ids are WMATA RouteIDs ("10A"),
 * goBack the DirectionNum, stop ids the StopIDs.
 */
public class WdcDataBuilder {
	public boolean debug = false;
	public String lastUrl = "";
	private static String apiKey = "YOUR_API_KEY";
	private static final String TZ = "America/New_York";

	/**
	 * @param key "routeId&stopLocationId&stopId"
	 */
	public boolean fetchEstimates(String key, HashMap queue, Object lock) {
		try {
			String[] v = key.split("&");
			if (v.length != 3) return false;
			String routeId = v[0], stopId = v[2];
			String dir = stopId.substring(stopId.lastIndexOf('_') + 1);
			EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, null, null, null, -1, null);
			lastUrl = StringDecoder2.urlPrefix(1) + "api.wmata.com/NextBusService.svc/json/jPredictions?StopID=" + v[1].substring(3);
			String text = ArrivalCalculator.httpGet(lastUrl, "api_key", apiKey);
			if (text == null) return false;
			JSONArray predictions = new JSONObject(text).getJSONArray("Predictions");
			long now = System.currentTimeMillis() / 1000;
			ArrayList rows = new ArrayList();
			for (int i = 0; i < predictions.length(); i++) {
				JSONObject p = predictions.getJSONObject(i);
				if (!p.optString("RouteID").equals(routeId.substring(3)) || !p.optString("DirectionNum").equals(dir)) continue;
				int minutes = p.optInt("Minutes", -1);
				if (minutes < 0) continue;
				rows.add(new Object[] { Integer.valueOf(minutes * 60), ArrivalCalculator.clock(now + minutes * 60, TZ),
						p.optString("VehicleID"), p.optString("DirectionText"), "" });
			}
			ArrivalCalculator.insertStopRows(routeId, stopId, rows);
			if (debug) System.out.println(key + ": " + rows.size() + " arrivals");
			return true;
		} catch (Exception ex) {
			if (debug) ex.printStackTrace();
			return false;
		} finally {
			ArrivalCalculator.mark(queue, lock, key);
		}
	}

	/** Fills the three "result" arrays of the bus database; downloads are kept in tempDir. */
	public void build(String tempDir, JSONObject stopLocationResult, JSONObject stopResult, JSONObject routeResult) {
		JSONArray stopLocations = new JSONArray(), stops = new JSONArray(), routes = new JSONArray();
		HashSet seenStops = new HashSet();
		String base = StringDecoder2.urlPrefix(1) + "api.wmata.com/Bus.svc/json/";
		try {
			JSONObject list = fetch(base + "jRoutes", tempDir + "/AgencyRoutewdc.json");
			JSONArray routeList = (list == null) ? new JSONArray() : list.getJSONArray("Routes");
			for (int i = 0; i < routeList.length(); i++) {
				String routeId = routeList.getJSONObject(i).getString("RouteID");
				JSONObject detail = fetch(base + "jRouteDetails?RouteID=" + URLEncoder.encode(routeId, "UTF-8"), tempDir + "/RouteStopwdc_" + routeId + ".json");
				if (detail == null) continue;
				String[] headsigns = { "", "" };
				String firstStop = "";
				for (int d = 0; d < 2; d++) {
					JSONObject direction = detail.optJSONObject("Direction" + d);
					if (direction == null) continue;
					String goBack = direction.optString("DirectionNum", "" + d);
					headsigns[d] = direction.optString("TripHeadsign").replace(",", "");
					JSONArray dirStops = direction.getJSONArray("Stops");
					int seq = 0;
					for (int k = 0; k < dirStops.length(); k++) {
						JSONObject stop = dirStops.getJSONObject(k);
						String code = stop.optString("StopID");
						if (code.isEmpty() || code.equals("0")) continue;
						String name = stop.optString("Name").replace(",", "");
						if (firstStop.isEmpty()) firstStop = name;
						stops.put(BusDataPreparer4.stopRow(goBack, ++seq, routeId, code, name, stop.getDouble("Lat"), stop.getDouble("Lon")));
						if (seenStops.add(code)) {
							stopLocations.put(BusDataPreparer4.locationRow(code, name, name, stop.getDouble("Lat"), stop.getDouble("Lon")));
						}
					}
				}
				if (firstStop.isEmpty()) continue;
				routes.put(BusDataPreparer4.routeRow(routeId, routeId + "##WMATA", headsigns[1].isEmpty() ? firstStop : headsigns[1], headsigns[0]));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		stopLocationResult.put("result", stopLocations);
		stopResult.put("result", stops);
		routeResult.put("result", routes);
	}

	private JSONObject fetch(String url, String file) {
		lastUrl = url;
		return BusDataPreparer4.fetchJson(url, file, "api_key", apiKey);
	}
}
