package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps the stop locations of the Hong Kong bus DB (Transport Department stop ids) to the
 * stop ids of Citybus (CTB, which took over NWFB), whose real-time API wants its own ids.
 * Work files in the DB folder: ctbroutestop (route,bound,seq,stopId; bound 0 = outbound,
 * 1 = inbound), ctbstop (stopId,lat,lon), ctbidmap (stopLocationId,ctbStopId); the result
 * goes to idmap. Also a plain HTTP request helper.
 */
public class CtbNwfbIdMapBuilder {

	private static final double maxDistance = 100.0; // metres between a DB stop and its CTB stop

	private static String apiRoot() {
		return ServerConfig.getUrlPrefix(1) + "rt.data.gov.hk/v2/transport/citybus/";
	}

	/**
	 * HTTP request; returns the response body, or null when every try failed
	 * @param method "get", "post", ...
	 * @param body request body or null
	 * @param headers request properties or null
	 */
	public String request(String url, String method, String body, HashMap headers, int nTry) {
		for (; nTry > 0; nTry--) {
			try {
				ArrayList pairs = new ArrayList();
				pairs.add("User-Agent");
				pairs.add("Mozilla/5.0");
				if (headers != null) {
					for (Object key : headers.keySet()) {
						pairs.add((String) key);
						pairs.add((String) headers.get(key));
					}
				}
				byte[] data = ArrivalCalculator.answer(ArrivalCalculator.open(url, method.toUpperCase(), body, 5000, 30000,
						(String[]) pairs.toArray(new String[pairs.size()])));
				if (data != null) return new String(data, "UTF-8");
			} catch (Exception e) {
				System.err.println("Request failed: " + url + " " + e);
			}
		}
		return null;
	}

	/**
	 * Routes of CTB and the stops of each direction -> dir/ctbroutestop
	 */
	public void downloadRouteIds(String dir) {
		try {
			JSONArray routes = new JSONObject(request(apiRoot() + "route/CTB", "get", null, null, 3)).getJSONArray("data");
			StringBuilder sb = new StringBuilder();
			String[] bounds = { "outbound", "inbound" };
			for (int i = 0; i < routes.length(); i++) {
				String route = routes.getJSONObject(i).getString("route");
				for (int b = 0; b < bounds.length; b++) {
					String response = request(apiRoot() + "route-stop/CTB/" + route + "/" + bounds[b], "get", null, null, 3);
					if (response == null) continue;
					JSONArray stops = new JSONObject(response).getJSONArray("data");
					for (int k = 0; k < stops.length(); k++) {
						JSONObject stop = stops.getJSONObject(k);
						sb.append(route + "," + b + "," + stop.get("seq") + "," + stop.getString("stop") + "\n");
					}
				}
			}
			FileUtil.writeFile(dir + "/ctbroutestop", sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Position of every CTB stop named in dir/ctbroutestop -> dir/ctbstop
	 */
	public void downloadStopIds(String dir) {
		String[] lines = FileUtil.readLine(dir + "/ctbroutestop");
		if (lines == null) return;
		LinkedHashSet stopIds = new LinkedHashSet();
		for (String line : lines) {
			String[] v = line.split(",");
			if (v.length == 4) stopIds.add(v[3]);
		}
		StringBuilder sb = new StringBuilder();
		for (Object stopId : stopIds) {
			try {
				String response = request(apiRoot() + "stop/" + stopId, "get", null, null, 3);
				if (response == null) continue;
				JSONObject stop = new JSONObject(response).getJSONObject("data");
				sb.append(stopId + "," + stop.get("lat") + "," + stop.get("long") + "\n");
			} catch (Exception e) {
				System.err.println("No stop position: " + stopId);
			}
		}
		FileUtil.writeFile(dir + "/ctbstop", sb.toString());
	}

	/**
	 * Matches the stops of the CTB routes of the DB (route name with 城巴) to the stops of the
	 * CTB route of the same name -> dir/ctbidmap
	 */
	public void downloadIdMap(String dir) {
		HashMap idMap = matchStops(dir);
		FileUtil.writeFile(dir + "/ctbidmap", toLines(idMap));
		System.out.println("CTB stop id map: " + idMap.size());
	}

	/**
	 * Adds to dir/idmap the matches of stop locations that it does not hold yet
	 */
	public void updateIdMap(String dir) {
		HashMap idMap = readMap(dir + "/idmap");
		HashMap matched = matchStops(dir);
		int added = 0;
		for (Object key : matched.keySet()) {
			if (!idMap.containsKey(key)) {
				idMap.put(key, matched.get(key));
				added++;
			}
		}
		FileUtil.writeFile(dir + "/idmap", toLines(idMap));
		System.out.println("CTB stop id map: " + added + " added");
	}

	/**
	 * Writes dir/idmap from the last downloaded map dir/ctbidmap
	 */
	public static void writeIdMap(String dir) {
		HashMap idMap = readMap(dir + "/ctbidmap");
		if (idMap.isEmpty()) {
			System.err.println("No CTB stop id map in " + dir + ", run downloadRouteIds/downloadStopIds/downloadIdMap");
			return;
		}
		FileUtil.writeFile(dir + "/idmap", toLines(idMap));
	}

	// stopLocationId -> CTB stop id, for the stops of the DB routes run by CTB
	private HashMap matchStops(String dir) {
		HashMap result = new HashMap();
		HashMap ctbPos = new HashMap(); // CTB stop id -> double[]{lat, lon}
		HashMap ctbStops = new HashMap(); // route@bound -> ArrayList of CTB stop ids
		HashMap locPos = new HashMap(); // stop location id -> double[]{lat, lon}
		HashMap routeNames = new HashMap(); // CTB route id of the DB -> route name
		HashMap dbStops = new HashMap(); // routeId@goBack -> ArrayList of stop location ids
		String[] lines = FileUtil.readLine(dir + "/ctbstop");
		for (int i = 0; lines != null && i < lines.length; i++) {
			String[] v = lines[i].split(",");
			if (v.length == 3) ctbPos.put(v[0], new double[] { Double.parseDouble(v[1]), Double.parseDouble(v[2]) });
		}
		lines = FileUtil.readLine(dir + "/ctbroutestop");
		for (int i = 0; lines != null && i < lines.length; i++) {
			String[] v = lines[i].split(",");
			if (v.length == 4) listOf(ctbStops, v[0] + "@" + v[1]).add(v[3]);
		}
		lines = FileUtil.readLine(dir + "/stoplocation");
		for (int i = 0; lines != null && i < lines.length; i++) {
			String[] v = lines[i].split(",");
			try {
				locPos.put(v[0], new double[] { Double.parseDouble(v[3]), Double.parseDouble(v[1]) });
			} catch (Exception e) {
			}
		}
		lines = FileUtil.readLine(dir + "/route");
		for (int i = 0; lines != null && i < lines.length; i++) {
			String[] v = lines[i].split(",");
			if (v.length > 3 && v[2].contains("城巴")) routeNames.put(v[3], v[2].split("##")[0]);
		}
		lines = FileUtil.readLine(dir + "/stop");
		for (int i = 0; lines != null && i < lines.length; i++) {
			String[] v = lines[i].split(",");
			if (v.length == 5 && routeNames.containsKey(v[2])) listOf(dbStops, v[2] + "@" + v[0]).add(v[4].split("@@")[0]);
		}
		for (Iterator it = dbStops.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			String name = (String) routeNames.get(key.split("@")[0]);
			int goBack = key.endsWith("@1") ? 1 : 0;
			ArrayList locIds = (ArrayList) dbStops.get(key);
			// the CTB direction of the same goBack, unless the other one matches more stops
			HashMap best = new HashMap();
			for (int b : new int[] { goBack, 1 - goBack }) {
				HashMap m = new HashMap();
				ArrayList candidates = (ArrayList) ctbStops.get(name + "@" + b);
				if (candidates == null) continue;
				for (Object locId : locIds) {
					String nearest = nearest((double[]) locPos.get(locId), candidates, ctbPos);
					if (nearest != null) m.put(locId, nearest);
				}
				if (m.size() > best.size()) best = m;
			}
			result.putAll(best);
		}
		return result;
	}

	private static String nearest(double[] pos, ArrayList candidates, HashMap ctbPos) {
		if (pos == null) return null;
		String found = null;
		double min = maxDistance;
		for (Object stopId : candidates) {
			double[] p = (double[]) ctbPos.get(stopId);
			if (p == null) continue;
			double d = GPSDistance.GetDistance(pos[0], pos[1], p[0], p[1]);
			if (d <= min) {
				min = d;
				found = (String) stopId;
			}
		}
		return found;
	}

	private static ArrayList listOf(HashMap map, String key) {
		ArrayList list = (ArrayList) map.get(key);
		if (list == null) {
			list = new ArrayList();
			map.put(key, list);
		}
		return list;
	}

	private static HashMap readMap(String path) {
		HashMap map = new HashMap();
		String[] lines = FileUtil.readLine(path);
		for (int i = 0; lines != null && i < lines.length; i++) {
			String[] v = lines[i].split(",");
			if (v.length == 2) map.put(v[0], v[1]);
		}
		return map;
	}

	private static String toLines(HashMap map) {
		ArrayList keys = new ArrayList(map.keySet());
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (Object key : keys) {
			sb.append(key + "," + map.get(key) + "\n");
		}
		return sb.toString();
	}
}
