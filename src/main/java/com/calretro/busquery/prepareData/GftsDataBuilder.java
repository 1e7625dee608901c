package com.calretro.busquery.prepareData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Route, stop and stop location JSON ("result" arrays, written out by BusDataPreparer2)
 * from a GTFS feed (routes.txt, trips.txt, stop_times.txt, stops.txt). The feed of city
 * op is the host's zip "<op>gtfs.zip" (folder <op>gtfs), unpacked into tmp. For each route
 * and direction_id the trip with the most stops gives the stop list.
 */
public class GftsDataBuilder {
	private static final String tempDir = "tmp";

	/**
	 * @param download true: download and unpack the feed first; false: use tmp/<op>gtfs as it is
	 */
	public static void build(String op, JSONObject stopLocationResult, JSONObject stopResult, JSONObject routeResult, boolean download) {
		String feed = tempDir + "/" + op + "gtfs";
		new File(tempDir).mkdirs();
		if (download && !GtfsLoader.downloadAndUnzip(op + "gtfs", tempDir)) {
			System.err.println("GTFS feed not downloaded: " + op + "gtfs");
		}
		JSONArray routeRows = new JSONArray();
		JSONArray stopRows = new JSONArray();
		JSONArray locationRows = new JSONArray();
		try {
			HashMap index = new HashMap();
			String[] v;

			LinkedHashMap routes = new LinkedHashMap(); // route_id -> {short name, long name, color}
			BufferedReader br = open(feed + "/routes.txt", index);
			while ((v = next(br)) != null) {
				routes.put(col(v, index, "route_id"), new String[] { col(v, index, "route_short_name"),
						col(v, index, "route_long_name"), col(v, index, "route_color") });
			}
			br.close();

			HashMap tripDirections = new HashMap(); // trip_id -> route_id@direction_id
			br = open(feed + "/trips.txt", index);
			while ((v = next(br)) != null) {
				String dir = col(v, index, "direction_id").equals("1") ? "1" : "0";
				tripDirections.put(col(v, index, "trip_id"), col(v, index, "route_id") + "@" + dir);
			}
			br.close();

			HashMap counts = new HashMap(); // trip_id -> number of stops
			br = open(feed + "/stop_times.txt", index);
			while ((v = next(br)) != null) {
				String trip = col(v, index, "trip_id");
				Integer n = (Integer) counts.get(trip);
				counts.put(trip, n == null ? 1 : n + 1);
			}
			br.close();
			HashMap longestTrip = new HashMap(); // route_id@direction_id -> trip_id
			for (Iterator it = counts.keySet().iterator(); it.hasNext();) {
				String trip = (String) it.next();
				String key = (String) tripDirections.get(trip);
				if (key == null) continue;
				String best = (String) longestTrip.get(key);
				if (best == null || (Integer) counts.get(trip) > (Integer) counts.get(best)) longestTrip.put(key, trip);
			}
			HashMap tripStops = new HashMap(); // trip_id -> {stop_sequence, stop_id} of the chosen trips
			for (Object trip : longestTrip.values()) {
				tripStops.put(trip, new ArrayList());
			}
			br = open(feed + "/stop_times.txt", index);
			while ((v = next(br)) != null) {
				ArrayList list = (ArrayList) tripStops.get(col(v, index, "trip_id"));
				if (list != null) list.add(new String[] { col(v, index, "stop_sequence"), col(v, index, "stop_id") });
			}
			br.close();

			HashMap stops = new HashMap(); // stop_id -> {name, lat, lon}
			br = open(feed + "/stops.txt", index);
			while ((v = next(br)) != null) {
				stops.put(col(v, index, "stop_id"), new String[] { col(v, index, "stop_name"),
						col(v, index, "stop_lat"), col(v, index, "stop_lon") });
			}
			br.close();

			HashSet written = new HashSet();
			for (Iterator it = routes.keySet().iterator(); it.hasNext();) {
				String routeId = (String) it.next();
				String departure = null;
				String destination = null;
				for (String dir : new String[] { "0", "1" }) {
					String trip = (String) longestTrip.get(routeId + "@" + dir);
					if (trip == null) continue;
					ArrayList list = (ArrayList) tripStops.get(trip);
					Collections.sort(list, new Comparator() {
						public int compare(Object a, Object b) {
							return Integer.parseInt(((String[]) a)[0]) - Integer.parseInt(((String[]) b)[0]);
						}
					});
					HashMap visits = new HashMap();
					int seqNo = 0;
					for (Object o : list) {
						String stopId = ((String[]) o)[1];
						String[] stop = (String[]) stops.get(stopId);
						if (stop == null) continue;
						seqNo++;
						Integer visit = (Integer) visits.get(stopId);
						visit = visit == null ? 1 : visit + 1;
						visits.put(stopId, visit);
						JSONObject row = new JSONObject();
						row.put("goBack", dir);
						row.put("seqNo", seqNo + "");
						row.put("routeId", routeId);
						row.put("stationId", stopId + "_" + dir + (visit > 1 ? "_" + visit : ""));
						row.put("stopLocationId", stopId);
						row.put("stationNameZh", stop[0]);
						row.put("stationEn", stop[0]);
						row.put("latitude", stop[1]);
						row.put("longitude", stop[2]);
						stopRows.put(row);
						if (written.add(stopId)) {
							JSONObject loc = new JSONObject();
							loc.put("id", stopId);
							loc.put("lon", stop[2]);
							loc.put("name", stop[0]);
							loc.put("lat", stop[1]);
							loc.put("english", stop[0]);
							locationRows.put(loc);
						}
						if (departure == null) departure = stop[0];
						if (dir.equals("0") || destination == null) destination = stop[0];
					}
				}
				if (departure == null) continue;
				String[] r = (String[]) routes.get(routeId);
				String name = (r[0].isEmpty() ? r[1] : r[0]) + (r[2].isEmpty() ? "" : "@@#" + r[2]);
				JSONObject row = new JSONObject();
				row.put("routeId", routeId);
				row.put("name", name);
				row.put("english", name);
				row.put("departure", departure);
				row.put("destination", destination + (r[0].isEmpty() || r[1].isEmpty() ? "" : "@@" + r[1]));
				row.put("departureen", departure);
				row.put("destinationen", destination);
				routeRows.put(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopLocationResult.put("result", locationRows);
		stopResult.put("result", stopRows);
		routeResult.put("result", routeRows);
	}

	// opens a GTFS table and fills index with column name -> position
	private static BufferedReader open(String path, HashMap index) throws IOException {
		index.clear();
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		String header = br.readLine();
		if (header != null) {
			String[] names = CsvLineParser.splitCsvLine(header.replace("\uFEFF", ""));
			for (int i = 0; i < names.length; i++) {
				index.put(names[i].trim(), i);
			}
		}
		return br;
	}

	private static String[] next(BufferedReader br) throws IOException {
		String line;
		while ((line = br.readLine()) != null) {
			if (!line.trim().isEmpty()) return CsvLineParser.splitCsvLine(line);
		}
		return null;
	}

	private static String col(String[] v, HashMap index, String name) {
		Integer i = (Integer) index.get(name);
		return i == null || i >= v.length ? "" : v[i].trim();
	}
}
