package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wellington (Metlink open data API): arrival times of a route from the GTFS-RT trip updates (JSON form;
 * a trip's delay applied to its timetable), the routes without service today, and the city database
 * from the GTFS endpoints (for each route and direction the trip of its most used shape).
 */
public class GetWillingtonBusData {
	public static boolean DEBUG = false;
	public String mUrl = "";
	private static String apiKey = "YOUR_API_KEY";
	private static final String TZ = "Pacific/Auckland";
	private static HashMap tripStopTimes = new HashMap();   // trip_id -> JSONArray stop_times
	private static String maskedDay = "";
	private static ArrayList<String> maskedRoutes = null;

	private static String base() {
		return StringDecoder2.urlPrefix(1) + "api.opendata.metlink.org.nz/v1/";
	}

	public boolean downloadEstimateTime(String routeId, HashMap queue, Object lock) {
		try {
			mUrl = base() + "gtfs-rt/tripupdates";
			String text = ArrivalCalculator.httpGet(mUrl, "x-api-key", apiKey);
			if (text == null) return false;
			JSONArray entities = new JSONObject(text).optJSONArray("entity");
			JSONArray trips = new JSONArray();
			for (int i = 0; entities != null && i < entities.length(); i++) {
				JSONObject update = entities.getJSONObject(i).optJSONObject("trip_update");
				if (update == null || !str(update.getJSONObject("trip"), "route_id").equals(routeId.substring(3))) continue;
				JSONObject trip = tripTimes(update);
				if (trip != null) trips.put(trip);
			}
			if (DEBUG) System.out.println(routeId + ": " + trips.length() + " trips");
			return ArrivalCalculator.fillRoute(routeId, trips, 3, false);
		} catch (Exception ex) {
			if (DEBUG) ex.printStackTrace();
			return false;
		} finally {
			ArrivalCalculator.mark(queue, lock, routeId);
		}
	}

	// a trip update -> {"trip","route","dir","vehicle","stops":[{"stop","seq","time"}]}: timetable of the trip plus its delay
	private JSONObject tripTimes(JSONObject update) throws Exception {
		JSONObject descriptor = update.getJSONObject("trip");
		String tripId = str(descriptor, "trip_id");
		Object stu = update.opt("stop_time_update");
		JSONObject current = (stu instanceof JSONArray) ? ((JSONArray) stu).optJSONObject(0) : (JSONObject) stu;
		int currentSeq = (current == null) ? 0 : current.optInt("stop_sequence", 0);
		long delay = update.optLong("delay", 0);
		if (current != null) {
			JSONObject event = current.has("arrival") ? current.optJSONObject("arrival") : current.optJSONObject("departure");
			if (event != null && event.has("delay")) delay = event.optLong("delay");
		}
		JSONArray stopTimes;
		synchronized (tripStopTimes) {
			stopTimes = (JSONArray) tripStopTimes.get(tripId);
		}
		if (stopTimes == null) {
			mUrl = base() + "gtfs/stop_times?trip_id=" + URLEncoder.encode(tripId, "UTF-8");
			String text = ArrivalCalculator.httpGet(mUrl, "x-api-key", apiKey);
			if (text == null) return null;
			stopTimes = new JSONArray(text);
			synchronized (tripStopTimes) {
				if (tripStopTimes.size() > 2000) tripStopTimes.clear();
				tripStopTimes.put(tripId, stopTimes);
			}
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setTimeZone(TimeZone.getTimeZone(TZ));
		String startDate = date(descriptor, "start_date");
		long midnight = f.parse(startDate.isEmpty() ? f.format(new Date()) : startDate).getTime() / 1000;
		JSONArray stops = new JSONArray();
		for (int i = 0; i < stopTimes.length(); i++) {
			JSONObject st = stopTimes.getJSONObject(i);
			int seq = st.optInt("stop_sequence");
			String[] hms = str(st, "arrival_time").split(":");
			if (seq < currentSeq || hms.length < 2) continue;
			long secs = Integer.parseInt(hms[0].trim()) * 3600 + Integer.parseInt(hms[1]) * 60 + (hms.length > 2 ? Integer.parseInt(hms[2]) : 0);
			JSONObject stop = new JSONObject();
			stop.put("stop", str(st, "stop_id"));
			stop.put("seq", seq);
			stop.put("time", midnight + secs + delay);
			stops.put(stop);
		}
		JSONObject vehicle = update.optJSONObject("vehicle");
		JSONObject trip = new JSONObject();
		trip.put("trip", tripId);
		trip.put("route", str(descriptor, "route_id"));
		trip.put("dir", descriptor.optInt("direction_id", -1));
		trip.put("vehicle", (vehicle == null) ? "" : str(vehicle, "id"));
		trip.put("stops", stops);
		return trip;
	}

	/**
	 * Route ids ("wil" + route_id) that have no service today (GTFS calendar and calendar_dates), for
	 * ReadBusInfoDB to skip; a route id is left out if a running route id starts with it. null if unknown.
	 */
	public static ArrayList<String> getMaskedRouteIdToday() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setTimeZone(TimeZone.getTimeZone(TZ));
		Date now = new Date();
		String today = f.format(now);
		synchronized (GetWillingtonBusData.class) {
			if (today.equals(maskedDay)) return maskedRoutes;
		}
		try {
			JSONArray calendar = new JSONArray(ArrivalCalculator.httpGet(base() + "gtfs/calendar", "x-api-key", apiKey));
			JSONArray dates = new JSONArray(ArrivalCalculator.httpGet(base() + "gtfs/calendar_dates", "x-api-key", apiKey));
			JSONArray trips = new JSONArray(ArrivalCalculator.httpGet(base() + "gtfs/trips", "x-api-key", apiKey));
			SimpleDateFormat dayName = new SimpleDateFormat("EEEE", Locale.ENGLISH);
			dayName.setTimeZone(TimeZone.getTimeZone(TZ));
			String weekday = dayName.format(now).toLowerCase(Locale.ENGLISH);
			HashSet active = new HashSet();
			for (int i = 0; i < calendar.length(); i++) {
				JSONObject c = calendar.getJSONObject(i);
				if (date(c, "start_date").compareTo(today) <= 0 && date(c, "end_date").compareTo(today) >= 0 && (str(c, weekday).equals("1") || str(c, weekday).equals("true"))) {
					active.add(str(c, "service_id"));
				}
			}
			for (int i = 0; i < dates.length(); i++) {
				JSONObject d = dates.getJSONObject(i);
				if (!date(d, "date").equals(today)) continue;
				if (str(d, "exception_type").equals("1")) active.add(str(d, "service_id"));
				else active.remove(str(d, "service_id"));
			}
			HashSet all = new HashSet(), running = new HashSet();
			for (int i = 0; i < trips.length(); i++) {
				JSONObject t = trips.getJSONObject(i);
				all.add(str(t, "route_id"));
				if (active.contains(str(t, "service_id"))) running.add(str(t, "route_id"));
			}
			ArrayList<String> masked = new ArrayList<String>();
			for (Iterator it = all.iterator(); it.hasNext();) {
				String routeId = (String) it.next();
				if (running.contains(routeId)) continue;
				boolean prefixOfRunning = false;
				for (Iterator it2 = running.iterator(); it2.hasNext() && !prefixOfRunning;) {
					prefixOfRunning = ((String) it2.next()).startsWith(routeId);
				}
				if (!prefixOfRunning) masked.add("wil" + routeId);
			}
			synchronized (GetWillingtonBusData.class) {
				maskedDay = today;
				maskedRoutes = masked;
			}
			return masked;
		} catch (Exception ex) {
			if (DEBUG) ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Fills the three "result" arrays of the city database, and routeResult "valid" = the route ids that
	 * have stops; downloads are kept in tempDir.
	 */
	public void getWillingtonBusData(String tempDir, JSONObject stopLocationResult, JSONObject stopResult, JSONObject routeResult) {
		JSONArray stopLocations = new JSONArray(), stops = new JSONArray(), routes = new JSONArray(), valid = new JSONArray();
		HashSet seenStops = new HashSet();
		try {
			JSONArray routeList = fetch("gtfs/routes", tempDir + "/AgencyRoutewil.json");
			JSONArray stopList = fetch("gtfs/stops", tempDir + "/Stopwil.json");
			JSONArray tripList = fetch("gtfs/trips", tempDir + "/Tripwil.json");
			HashMap stopById = new HashMap();
			for (int i = 0; i < stopList.length(); i++) stopById.put(str(stopList.getJSONObject(i), "stop_id"), stopList.getJSONObject(i));
			// route|direction -> the first trip of its most used shape
			HashMap shapeCount = new HashMap(), shapeTrip = new HashMap(), bestTrip = new HashMap(), bestCount = new HashMap();
			for (int i = 0; i < tripList.length(); i++) {
				JSONObject t = tripList.getJSONObject(i);
				String key = str(t, "route_id") + "|" + str(t, "direction_id");
				String shapeKey = key + "|" + str(t, "shape_id");
				int n = (shapeCount.containsKey(shapeKey) ? ((Integer) shapeCount.get(shapeKey)).intValue() : 0) + 1;
				shapeCount.put(shapeKey, Integer.valueOf(n));
				if (!shapeTrip.containsKey(shapeKey)) shapeTrip.put(shapeKey, t);
				if (!bestCount.containsKey(key) || ((Integer) bestCount.get(key)).intValue() < n) {
					bestCount.put(key, Integer.valueOf(n));
					bestTrip.put(key, shapeTrip.get(shapeKey));
				}
			}
			for (int i = 0; i < routeList.length(); i++) {
				JSONObject route = routeList.getJSONObject(i);
				String routeId = str(route, "route_id");
				String[] headsigns = { "", "" };
				String firstStop = "";
				for (int d = 0; d < 2; d++) {
					JSONObject trip = (JSONObject) bestTrip.get(routeId + "|" + d);
					if (trip == null) continue;
					headsigns[d] = str(trip, "trip_headsign").replace(",", "");
					String tripId = str(trip, "trip_id");
					ArrayList times = sortedStopTimes(fetch("gtfs/stop_times?trip_id=" + URLEncoder.encode(tripId, "UTF-8"),
							tempDir + "/RouteStopwil_" + tripId.replaceAll("[^A-Za-z0-9_-]", "_") + ".json"));
					for (int k = 0; k < times.size(); k++) {
						JSONObject stop = (JSONObject) stopById.get(str((JSONObject) times.get(k), "stop_id"));
						if (stop == null) continue;
						String code = str(stop, "stop_id");
						String name = str(stop, "stop_name").replace(",", "");
						double lat = stop.getDouble("stop_lat"), lon = stop.getDouble("stop_lon");
						if (firstStop.isEmpty()) firstStop = name;
						stops.put(BusDataPreparer4.stopRow("" + d, k + 1, routeId, code, name, lat, lon));
						if (seenStops.add(code)) stopLocations.put(BusDataPreparer4.locationRow(code, name, name, lat, lon));
					}
				}
				if (!firstStop.isEmpty()) valid.put(routeId);
				String name = str(route, "route_short_name").replace(",", "") + "##Metlink";
				routes.put(BusDataPreparer4.routeRow(routeId, name, headsigns[1].isEmpty() ? firstStop : headsigns[1], headsigns[0]));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		stopLocationResult.put("result", stopLocations);
		stopResult.put("result", stops);
		routeResult.put("result", routes);
		routeResult.put("valid", valid);
	}

	/**
	 * Tidies the written stop and stoplocation files of dir: drops stops whose location is missing and a
	 * stop repeated right after itself (renumbering the sequence), then the locations no stop uses.
	 */
	public void refineRouteStop(String dir) {
		String[] stopLines = FileUtil.readLine(dir + "/stop");
		String[] locLines = FileUtil.readLine(dir + "/stoplocation");
		if (stopLines == null || locLines == null) return;
		HashSet locIds = new HashSet(), used = new HashSet();
		for (int i = 0; i < locLines.length; i++) locIds.add(locLines[i].split(",")[0]);
		StringBuilder stopOut = new StringBuilder();
		HashMap seqByRoute = new HashMap();
		String previous = "";
		for (int i = 0; i < stopLines.length; i++) {
			String[] v = stopLines[i].split(",");
			if (v.length < 5 || !locIds.contains(v[4])) continue;
			String routeDir = v[2] + "," + v[0];
			if ((routeDir + "," + v[4]).equals(previous)) continue;
			previous = routeDir + "," + v[4];
			int seq = (seqByRoute.containsKey(routeDir) ? ((Integer) seqByRoute.get(routeDir)).intValue() : 0) + 1;
			seqByRoute.put(routeDir, Integer.valueOf(seq));
			v[1] = "" + seq;
			for (int k = 0; k < v.length; k++) stopOut.append((k == 0 ? "" : ",") + v[k]);
			stopOut.append("\n");
			used.add(v[4]);
		}
		StringBuilder locOut = new StringBuilder();
		for (int i = 0; i < locLines.length; i++) {
			if (used.contains(locLines[i].split(",")[0])) locOut.append(locLines[i] + "\n");
		}
		FileUtil.writeFile(dir + "/stop", stopOut.toString());
		FileUtil.writeFile(dir + "/stoplocation", locOut.toString());
	}

	private JSONArray fetch(String path, String file) {
		mUrl = base() + path;
		String text = ArrivalCalculator.httpGet(mUrl, "x-api-key", apiKey);
		if (text == null) return new JSONArray();
		FileUtil.writeFile(file, text);
		try {
			return new JSONArray(text);
		} catch (Exception ex) {
			return new JSONArray();
		}
	}

	private static ArrayList sortedStopTimes(JSONArray array) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
		Collections.sort(list, new Comparator() {
			public int compare(Object a, Object b) {
				return ((JSONObject) a).optInt("stop_sequence") - ((JSONObject) b).optInt("stop_sequence");
			}
		});
		return list;
	}

	private static String str(JSONObject o, String key) {
		Object v = o.opt(key);
		return (v == null || v == JSONObject.NULL) ? "" : v.toString();
	}

	// "20240501", "2024-05-01" or "2024-05-01T00:00:00Z" -> "20240501"
	private static String date(JSONObject o, String key) {
		String d = str(o, key).replaceAll("T.*$", "").replaceAll("\\D", "");
		return (d.length() > 8) ? d.substring(0, 8) : d;
	}
}
