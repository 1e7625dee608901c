package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Washington DC Metrorail (WMATA API): station arrivals (StationPrediction GetPrediction) and the
 * rail database (Rail.svc jLines, jStations, jPath). Route ids are line codes ("RD"); goBack 0 runs
 * from the line's start station to its end station, 1 back; stop ids are station codes.
 */
public class WdtDataBuilder {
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
			String routeId = v[0], station = v[1].substring(3), stopId = v[2];
			String dir = stopId.substring(stopId.lastIndexOf('_') + 1);
			EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, null, null, null, -1, null);
			// the stations after this one in this direction: a train bound for one of them comes our way
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			HashSet ahead = new HashSet();
			boolean passed = false;
			for (int i = 0; stops != null && i < stops.size(); i++) {
				StopInfo s = (StopInfo) stops.get(i);
				if (!s.goBack.equals(dir)) continue;
				if (passed) ahead.add(s.stopLocationId.substring(3));
				if (s.stopId.equals(stopId)) passed = true;
			}
			lastUrl = StringDecoder2.urlPrefix(1) + "api.wmata.com/StationPrediction.svc/json/GetPrediction/" + station;
			String text = ArrivalCalculator.httpGet(lastUrl, "api_key", apiKey);
			if (text == null) return false;
			JSONArray trains = new JSONObject(text).getJSONArray("Trains");
			long now = System.currentTimeMillis() / 1000;
			ArrayList rows = new ArrayList();
			for (int i = 0; i < trains.length(); i++) {
				JSONObject t = trains.getJSONObject(i);
				if (!t.optString("Line").equals(routeId.substring(3)) || !ahead.contains(t.optString("DestinationCode"))) continue;
				String min = t.optString("Min");
				String note = t.optString("Car").matches("\\d+") ? t.optString("Car") + "-car" : "";
				int seconds;
				if (min.equals("ARR") || min.equals("BRD")) {
					seconds = 0;
					note = (min.equals("ARR") ? "Arriving " : "Boarding ") + note;
				} else if (min.matches("\\d+")) {
					seconds = Integer.parseInt(min) * 60;
				} else {
					continue;
				}
				rows.add(new Object[] { Integer.valueOf(seconds), ArrivalCalculator.clock(now + seconds, TZ), "",
						t.optString("DestinationName"), note.trim() });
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

	/** Fills the three "result" arrays of the rail database; downloads are kept in tempDir. */
	public void build(String tempDir, JSONObject stopLocationResult, JSONObject stopResult, JSONObject routeResult) {
		JSONArray stopLocations = new JSONArray(), stops = new JSONArray(), routes = new JSONArray();
		HashSet seenStops = new HashSet();
		String base = StringDecoder2.urlPrefix(1) + "api.wmata.com/Rail.svc/json/";
		try {
			HashMap stations = new HashMap();
			JSONObject stationJson = fetch(base + "jStations", tempDir + "/Stopwdt.json");
			JSONArray stationList = (stationJson == null) ? new JSONArray() : stationJson.getJSONArray("Stations");
			for (int i = 0; i < stationList.length(); i++) {
				stations.put(stationList.getJSONObject(i).getString("Code"), stationList.getJSONObject(i));
			}
			JSONObject lineJson = fetch(base + "jLines", tempDir + "/AgencyRoutewdt.json");
			JSONArray lines = (lineJson == null) ? new JSONArray() : lineJson.getJSONArray("Lines");
			for (int i = 0; i < lines.length(); i++) {
				JSONObject line = lines.getJSONObject(i);
				String routeId = line.getString("LineCode");
				JSONObject pathJson = fetch(base + "jPath?FromStationCode=" + line.getString("StartStationCode") + "&ToStationCode="
						+ line.getString("EndStationCode"), tempDir + "/RouteStopwdt_" + routeId + ".json");
				JSONArray path = (pathJson == null) ? new JSONArray() : pathJson.getJSONArray("Path");
				if (path.length() == 0) continue;
				for (int d = 0; d < 2; d++) {
					for (int k = 0; k < path.length(); k++) {
						JSONObject p = path.getJSONObject(d == 0 ? k : path.length() - 1 - k);
						String code = p.getString("StationCode");
						JSONObject station = (JSONObject) stations.get(code);
						if (station == null) continue;
						String name = p.optString("StationName", station.optString("Name")).replace(",", "");
						stops.put(BusDataPreparer4.stopRow("" + d, k + 1, routeId, code, name, station.getDouble("Lat"), station.getDouble("Lon")));
						if (seenStops.add(code)) {
							stopLocations.put(BusDataPreparer4.locationRow(code, name, name, station.getDouble("Lat"), station.getDouble("Lon")));
						}
					}
				}
				String name = line.optString("DisplayName", routeId) + "##WMATA";
				String departure = path.getJSONObject(0).optString("StationName").replace(",", "");
				String destination = path.getJSONObject(path.length() - 1).optString("StationName").replace(",", "");
				routes.put(BusDataPreparer4.routeRow(routeId, name, departure, destination));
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
