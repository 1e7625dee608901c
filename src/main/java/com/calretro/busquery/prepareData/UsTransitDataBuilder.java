package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Route, stop and stop location JSON ("result" arrays, written out by BusDataPreparer2) of a
 * NextBus agency (sf-muni, lametro, lametro-rail, actransit, sct, septa, ttc) from the NextBus
 * public JSON feed: routeList, then routeConfig of each route. Per route the longest
 * direction of each direction name shown to riders becomes goBack 0 and 1.
 */
public class UsTransitDataBuilder {
	private static String lastAgency = ""; // agency of the last build, for writeExtraFiles

	private static String feed(String command) {
		return ServerConfig.getUrlPrefix(1) + "retro.umoiq.com/service/publicJSONFeed?command=" + command;
	}

	public void build(String tempDir, JSONObject stopLocationResult, JSONObject stopResult, JSONObject routeResult, String agency) {
		build(tempDir, stopLocationResult, stopResult, routeResult, agency, null);
	}

	/**
	 * Toronto (ttc); routeIdMap gets stop tag -> public stop number (stopId, as asked for predictions)
	 */
	public void build(String tempDir, JSONObject stopLocationResult, JSONObject stopResult, JSONObject routeResult, HashMap routeIdMap) {
		build(tempDir, stopLocationResult, stopResult, routeResult, "ttc", routeIdMap);
	}

	/**
	 * routecount.txt (routes-stoplocations-stops) and routetag (the NextBus agency) of the last build
	 */
	public static void writeExtraFiles(String dir) {
		BusDataPreparer2.writeRouteCounts(dir, lastAgency);
	}

	private void build(String tempDir, JSONObject stopLocationResult, JSONObject stopResult, JSONObject routeResult,
			String agency, HashMap stopIdMap) {
		lastAgency = agency;
		new File(tempDir).mkdirs();
		CtbNwfbIdMapBuilder http = new CtbNwfbIdMapBuilder();
		JSONArray routeRows = new JSONArray();
		JSONArray stopRows = new JSONArray();
		JSONArray locationRows = new JSONArray();
		HashSet locations = new HashSet(); // stop tags written
		try {
			String list = http.request(feed("routeList&a=" + agency), "get", null, null, 3);
			if (list != null) {
				FileUtil.writeFile(tempDir + "/RouteList" + agency + ".json", list);
				JSONArray routes = asArray(new JSONObject(list), "route");
				for (int i = 0; i < routes.length(); i++) {
					String tag = routes.getJSONObject(i).getString("tag");
					String config = http.request(feed("routeConfig&a=" + agency + "&r=" + URLEncoder.encode(tag, "UTF-8")), "get", null, null, 3);
					if (config == null) {
						System.err.println("No routeConfig: " + agency + " " + tag);
						continue;
					}
					addRoute(new JSONObject(config).getJSONObject("route"), routeRows, stopRows, locationRows, locations, stopIdMap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopLocationResult.put("result", locationRows);
		stopResult.put("result", stopRows);
		routeResult.put("result", routeRows);
	}

	private void addRoute(JSONObject route, JSONArray routeRows, JSONArray stopRows, JSONArray locationRows,
			HashSet locations, HashMap stopIdMap) {
		String routeId = route.getString("tag");
		JSONArray stops = asArray(route, "stop");
		HashMap routeStops = new HashMap();
		for (int i = 0; i < stops.length(); i++) {
			JSONObject stop = stops.getJSONObject(i);
			String tag = stop.getString("tag");
			routeStops.put(tag, stop);
			if (stopIdMap != null && stop.has("stopId")) {
				stopIdMap.put(tag, stop.get("stopId").toString());
			}
			if (locations.add(tag)) {
				JSONObject row = new JSONObject();
				row.put("id", tag);
				row.put("lon", stop.get("lon").toString());
				row.put("name", stop.getString("title"));
				row.put("lat", stop.get("lat").toString());
				row.put("english", stop.getString("title"));
				locationRows.put(row);
			}
		}
		LinkedHashMap directions = new LinkedHashMap(); // direction name -> stops, longest kept
		JSONArray dirs = asArray(route, "direction");
		for (int i = 0; i < dirs.length(); i++) {
			JSONObject dir = dirs.getJSONObject(i);
			if ("false".equals(dir.optString("useForUI"))) continue;
			String name = dir.optString("name", dir.optString("tag"));
			JSONArray dirStops = asArray(dir, "stop");
			JSONArray known = (JSONArray) directions.get(name);
			if (known == null || dirStops.length() > known.length()) directions.put(name, dirStops);
		}
		String departure = "";
		String destination = "";
		int goBack = 0;
		for (Object value : directions.values()) {
			if (goBack > 1) break;
			JSONArray dirStops = (JSONArray) value;
			HashMap visits = new HashMap();
			int seqNo = 0;
			for (int k = 0; k < dirStops.length(); k++) {
				String tag = dirStops.getJSONObject(k).getString("tag");
				JSONObject stop = (JSONObject) routeStops.get(tag);
				if (stop == null) continue;
				seqNo++;
				Integer visit = (Integer) visits.get(tag);
				visit = visit == null ? 1 : visit + 1;
				visits.put(tag, visit);
				JSONObject row = new JSONObject();
				row.put("goBack", goBack + "");
				row.put("seqNo", seqNo + "");
				row.put("routeId", routeId);
				row.put("stationId", tag + "_" + goBack + (visit > 1 ? "_" + visit : ""));
				row.put("stopLocationId", tag);
				row.put("stationNameZh", stop.getString("title"));
				row.put("stationEn", stop.getString("title"));
				row.put("latitude", stop.get("lat").toString());
				row.put("longitude", stop.get("lon").toString());
				stopRows.put(row);
				if (goBack == 0) {
					if (seqNo == 1) departure = stop.getString("title");
					destination = stop.getString("title");
				}
			}
			if (seqNo > 0) goBack++;
		}
		if (goBack == 0) return;
		String color = route.optString("color", "");
		String name = routeId + (color.isEmpty() ? "" : "@@#" + color);
		JSONObject row = new JSONObject();
		row.put("routeId", routeId);
		row.put("name", name);
		row.put("english", name);
		row.put("departure", departure);
		row.put("destination", destination + "@@" + route.optString("title", routeId));
		row.put("departureen", departure);
		row.put("destinationen", destination);
		routeRows.put(row);
	}

	// the feed gives an object instead of an array when there is only one element
	private static JSONArray asArray(JSONObject o, String key) {
		JSONArray a = o.optJSONArray(key);
		if (a != null) return a;
		a = new JSONArray();
		JSONObject one = o.optJSONObject(key);
		if (one != null) a.put(one);
		return a;
	}
}
