package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CTA 'L' trains: platform arrivals (Train Tracker ttarrivals) and the rail database from CTA's GTFS
 * (rail routes, route_type 1; for each route and direction the trip with the most stops). Route ids are
 * "L" + GTFS route id ("ctaLRed" in the database), stop ids the platform stop ids (30xxx), which
 * are one per direction; routeIdMap maps a database route id to its Train Tracker route ("ctaLRed" -> "Red").
 */
public class ChicagoRailDataBuilder {
	public static HashMap routeIdMap = new HashMap();
	public boolean debug = false;
	public String lastUrl = "";
	private static String apiKey = "YOUR_API_KEY";
	private static final String TZ = "America/Chicago";

	/**
	 * @param key "routeId&stopLocationId&stopId"
	 */
	public boolean fetchEstimates(String key, HashMap queue, Object lock) {
		try {
			String[] v = key.split("&");
			if (v.length != 3) return false;
			String routeId = v[0], stopId = v[2];
			String rt = (String) ReadBusInfoDB.londonLaptIdStopId.get(routeId);
			if (rt == null) rt = (String) routeIdMap.get(routeId);
			if (rt == null) rt = routeId.substring(4);
			EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, null, null, null, -1, null);
			lastUrl = StringDecoder2.urlPrefix(1) + "lapi.transitchicago.com/api/1.0/ttarrivals.aspx?key=" + apiKey + "&stpid="
					+ v[1].substring(3) + "&rt=" + rt + "&outputType=JSON";
			String text = ArrivalCalculator.httpGet(lastUrl, null, null);
			if (text == null) return false;
			JSONObject ctatt = new JSONObject(text).getJSONObject("ctatt");
			JSONArray etas = ctatt.optJSONArray("eta");
			long now = System.currentTimeMillis() / 1000;
			ArrayList rows = new ArrayList();
			for (int i = 0; etas != null && i < etas.length(); i++) {
				JSONObject eta = etas.getJSONObject(i);
				if (!eta.optString("rt").equalsIgnoreCase(rt)) continue;
				long t = ArrivalCalculator.parseIso(eta.optString("arrT"), TZ);
				if (t < 0) continue;
				String note = eta.optString("isDly").equals("1") ? "Delayed" : (eta.optString("isApp").equals("1") ? "Due"
						: (eta.optString("isSch").equals("1") ? "Scheduled" : ""));
				rows.add(new Object[] { Integer.valueOf((int) Math.max(0, t - now)), ArrivalCalculator.clock(t, TZ), eta.optString("rn"),
						eta.optString("destNm"), note });
			}
			if (rows.isEmpty() && !ctatt.optString("errCd", "0").equals("0")) {
				rows.add(new Object[] { Integer.valueOf(-1), "", "", "", ctatt.optString("errNm") });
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

	/** Fills the three "result" arrays of the 'L' database from CTA's GTFS (kept in tempDir) and routeIdMap. */
	public void build(String tempDir, JSONObject stopLocationResult, JSONObject stopResult, JSONObject trainTimeResult) {
		JSONArray stopLocations = new JSONArray(), stops = new JSONArray(), routes = new JSONArray();
		String zipName = tempDir + "/ctarailgtfs.zip";
		try {
			lastUrl = StringDecoder2.urlPrefix(1) + "www.transitchicago.com/downloads/sch_data/google_transit.zip";
			byte[] data = ArrivalCalculator.httpGetBytes(lastUrl, null, null);
			if (data != null) {
				FileOutputStream fos = new FileOutputStream(zipName);
				fos.write(data);
				fos.close();
			}
			ZipFile zip = new ZipFile(zipName);
			HashMap routeNames = new HashMap();   // route_id -> long name
			for (Iterator it = readCsv(zip, "routes.txt").iterator(); it.hasNext();) {
				HashMap r = (HashMap) it.next();
				if ("1".equals(r.get("route_type"))) routeNames.put(r.get("route_id"), r.get("route_long_name"));
			}
			HashMap tripRoute = new HashMap();   // trip_id -> route_id|direction_id
			for (Iterator it = readCsv(zip, "trips.txt").iterator(); it.hasNext();) {
				HashMap t = (HashMap) it.next();
				if (routeNames.containsKey(t.get("route_id"))) tripRoute.put(t.get("trip_id"), t.get("route_id") + "|" + t.get("direction_id"));
			}
			HashMap patterns = longestPatterns(zip, tripRoute);   // route_id|direction_id -> ArrayList stop ids
			HashMap stopRows = new HashMap();
			HashSet used = new HashSet();
			for (Iterator it = patterns.values().iterator(); it.hasNext();) used.addAll((ArrayList) it.next());
			for (Iterator it = readCsv(zip, "stops.txt").iterator(); it.hasNext();) {
				HashMap s = (HashMap) it.next();
				if (used.contains(s.get("stop_id"))) stopRows.put(s.get("stop_id"), s);
			}
			zip.close();
			for (Iterator it = stopRows.values().iterator(); it.hasNext();) {
				HashMap s = (HashMap) it.next();
				String name = ((String) s.get("stop_name")).replace(",", "");
				stopLocations.put(BusDataPreparer4.locationRow((String) s.get("stop_id"), name, name,
						Double.parseDouble((String) s.get("stop_lat")), Double.parseDouble((String) s.get("stop_lon"))));
			}
			for (Iterator it = routeNames.keySet().iterator(); it.hasNext();) {
				String gtfsRouteId = (String) it.next();
				ArrayList out = (ArrayList) patterns.get(gtfsRouteId + "|0");
				ArrayList back = (ArrayList) patterns.get(gtfsRouteId + "|1");
				if (out == null && back == null) continue;
				String routeId = "L" + gtfsRouteId;
				routeIdMap.put("cta" + routeId, gtfsRouteId);
				ArrayList[] dirs = { out, back };
				for (int d = 0; d < 2; d++) {
					for (int k = 0; dirs[d] != null && k < dirs[d].size(); k++) {
						HashMap s = (HashMap) stopRows.get(dirs[d].get(k));
						if (s == null) continue;
						String name = ((String) s.get("stop_name")).replace(",", "");
						stops.put(BusDataPreparer4.stopRow("" + d, k + 1, routeId, (String) s.get("stop_id"), name,
								Double.parseDouble((String) s.get("stop_lat")), Double.parseDouble((String) s.get("stop_lon"))));
					}
				}
				ArrayList pattern = (out != null) ? out : back;
				String departure = stationName((HashMap) stopRows.get(pattern.get(0)));
				String destination = stationName((HashMap) stopRows.get(pattern.get(pattern.size() - 1)));
				String name = ((String) routeNames.get(gtfsRouteId)).replace(",", "") + "##CTA";
				routes.put(BusDataPreparer4.routeRow(routeId, name, departure, destination));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		stopLocationResult.put("result", stopLocations);
		stopResult.put("result", stops);
		trainTimeResult.put("result", routes);
	}

	// "Howard (Southbound)" -> "Howard"
	private static String stationName(HashMap stop) {
		return (stop == null) ? "" : ((String) stop.get("stop_name")).replaceAll("\\s*\\(.*\\)$", "").replace(",", "");
	}

	// stop_times.txt in trip order: for each route|direction the stop list of its longest trip
	private static HashMap longestPatterns(ZipFile zip, HashMap tripRoute) throws Exception {
		HashMap patterns = new HashMap();
		BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(zip.getEntry("stop_times.txt")), "UTF-8"));
		ArrayList header = header(reader);
		int tripCol = header.indexOf("trip_id"), stopCol = header.indexOf("stop_id"), seqCol = header.indexOf("stop_sequence");
		String currentTrip = null;
		HashMap current = new HashMap();   // stop_sequence -> stop_id
		for (String line = reader.readLine(); ; line = reader.readLine()) {
			ArrayList v = (line == null) ? null : splitCsv(line);
			String trip = (v == null) ? null : (String) v.get(tripCol);
			if (currentTrip != null && !currentTrip.equals(trip)) {
				String key = (String) tripRoute.get(currentTrip);
				ArrayList best = (ArrayList) patterns.get(key);
				if (key != null && (best == null || best.size() < current.size())) {
					ArrayList seqs = new ArrayList(current.keySet());
					Collections.sort(seqs);
					ArrayList ids = new ArrayList();
					for (int i = 0; i < seqs.size(); i++) ids.add(current.get(seqs.get(i)));
					patterns.put(key, ids);
				}
				current = new HashMap();
			}
			if (line == null) break;
			currentTrip = trip;
			if (tripRoute.containsKey(trip)) current.put(Integer.valueOf(Integer.parseInt(((String) v.get(seqCol)).trim())), v.get(stopCol));
		}
		reader.close();
		return patterns;
	}

	// rows of a GTFS file as column -> value maps
	private static ArrayList readCsv(ZipFile zip, String name) throws Exception {
		ArrayList rows = new ArrayList();
		ZipEntry entry = zip.getEntry(name);
		if (entry == null) return rows;
		BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), "UTF-8"));
		ArrayList header = header(reader);
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			if (line.trim().isEmpty()) continue;
			ArrayList v = splitCsv(line);
			HashMap row = new HashMap();
			for (int i = 0; i < header.size() && i < v.size(); i++) row.put(header.get(i), ((String) v.get(i)).trim());
			rows.add(row);
		}
		reader.close();
		return rows;
	}

	private static ArrayList header(BufferedReader reader) throws Exception {
		ArrayList header = splitCsv(reader.readLine().replace("\uFEFF", ""));
		for (int i = 0; i < header.size(); i++) header.set(i, ((String) header.get(i)).trim());
		return header;
	}

	private static ArrayList splitCsv(String line) {
		return new ArrayList(Arrays.asList(CsvLineParser.parseLine(line)));
	}
}
