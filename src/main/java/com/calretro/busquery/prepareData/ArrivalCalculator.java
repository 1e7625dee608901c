package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Arrival times of GTFS cities: the realtime GTFS-RT trip updates of the city (through the
 * host's downloadGTFSRT proxy) where a trip gives one, else the stop's timetable of today
 * from the host (getBusStopSchedule). Also the helpers that the other arrival fetchers share.
 */
public class ArrivalCalculator {
	public static boolean enableRealtime = true;
	public boolean debug = false;
	public boolean verbose = false;

	// cities whose arrivals come from GTFS (MainActivity.gtfsHasSubMainFunction without syd, which has its own fetcher)
	private static final HashSet gtfsCities = new HashSet(Arrays.asList(new String[] {
			"psb", "clb", "inp", "mds", "can", "seq", "ade", "mwk", "stl", "stb",
			"jta", "mmi", "den", "pt2", "rom", "sde", "dbn", "ny2", "oc2" }));
	// cities whose database is built from GTFS as well (BusDataPreparer2.buildCityData)
	private static final HashSet gtfsScheduleCities = new HashSet(Arrays.asList(new String[] { "bru", "bar", "tou" }));

	private static HashMap feedUrls = new HashMap();     // city -> GTFS-RT feed url, "" = none
	private static HashMap feeds = new HashMap();        // city -> decoded trips (JSONArray) or null
	private static HashMap feedTimes = new HashMap();    // city -> Long millis of the download
	private static HashMap schedules = new HashMap();    // routeId&stopId&date -> Object[]{String[] HH:mm, Long millis}
	private static HashMap stopArrivals = new HashMap(); // routeId&stopId -> ArrayList of trip id or "@HH:mm", by column

	public static boolean isGtfsCity(String id) {
		return id != null && id.length() >= 3 && gtfsCities.contains(id.substring(0, 3));
	}

	public static boolean isGtfsScheduleCity(String id) {
		return isGtfsCity(id) || (id != null && id.length() >= 3 && gtfsScheduleCities.contains(id.substring(0, 3)));
	}

	/**
	 * @param ids queue ids joined by "@": route ids or "routeId&stopLocationId&stopId"
	 */
	public boolean calculateArrivals(String ids, HashMap queue, Object lock, int count) {
		boolean ok = true;
		HashSet done = new HashSet();
		String[] keys = ids.split("@");
		for (int i = 0; i < keys.length; i++) {
			String routeId = keys[i].split("&")[0];
			if (routeId.length() > 3 && done.add(routeId)) {
				ok &= fillRoute(routeId, enableRealtime ? realtimeTrips(routeId.substring(0, 3), 20) : null, count, true);
			}
			mark(queue, lock, keys[i]);
		}
		if (debug) System.out.println("[GTFS] " + ids + " -> " + ok);
		return ok;
	}

	public boolean refreshRoute(String routeId, HashMap queue, Object lock, int count) {
		boolean ok = routeId.length() > 3
				&& fillRoute(routeId, enableRealtime ? realtimeTrips(routeId.substring(0, 3), 20) : null, count, true);
		if (verbose || debug) System.out.println("[GTFS] refresh " + routeId + " -> " + ok);
		mark(queue, lock, routeId);
		return ok;
	}

	/**
	 * Seconds from now to each later stop of the trip shown in the given column of the stop
	 * (stopId -> seconds); empty when that trip is not known.
	 */
	public HashMap<String, Integer> estimateTripTimes(StopInfo stop, int column) {
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		ArrayList labels;
		synchronized (stopArrivals) {
			labels = (ArrayList) stopArrivals.get(stop.routeId + "&" + stop.stopId);
		}
		if (labels == null || column < 0 || column >= labels.size()) return result;
		String label = (String) labels.get(column);
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(stop.routeId);
		long now = System.currentTimeMillis() / 1000;
		if (!label.startsWith("@")) {
			JSONArray trips = realtimeTrips(stop.routeId.substring(0, 3), 60);
			for (int i = 0; trips != null && i < trips.length(); i++) {
				JSONObject trip = trips.optJSONObject(i);
				if (trip == null || !label.equals(trip.optString("trip"))) continue;
				JSONArray updates = trip.optJSONArray("stops");
				for (int j = 0; updates != null && j < updates.length(); j++) {
					JSONObject u = updates.getJSONObject(j);
					StopInfo s = findStop(stops, u.optString("stop"), stop.goBack);
					if (s != null && u.optLong("time") >= now) result.put(s.stopId, (int) (u.optLong("time") - now));
				}
			}
			return result;
		}
		// a scheduled departure: follow the first later time at each later stop whose timetable is known
		int minute = minutes(label.substring(1));
		int nowSec = secondOfDay();
		for (int i = 0; i < stops.size(); i++) {
			StopInfo s = (StopInfo) stops.get(i);
			if (!s.goBack.equals(stop.goBack) || s.sequenceNo < stop.sequenceNo) continue;
			Object[] cached;
			synchronized (schedules) {
				cached = (Object[]) schedules.get(scheduleKey(s));
			}
			if (cached == null) continue;
			String[] times = (String[]) cached[0];
			for (int j = 0; j < times.length; j++) {
				int m = minutes(times[j]);
				if (m >= minute) {
					minute = m;
					result.put(s.stopId, Math.max(0, m * 60 - nowSec));
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Fills EstimateTimeInfo for every stop of the route: realtime trips first, else (withSchedule)
	 * the next scheduled times of the stop (estimate -98, platform "HH:mm@@rows"), else -1.
	 */
	static boolean fillRoute(String routeId, JSONArray trips, int count, boolean withSchedule) {
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		if (stops == null || stops.isEmpty()) return false;
		long now = System.currentTimeMillis() / 1000;
		HashMap live = (trips == null) ? new HashMap() : matchTrips(trips, routeId, stops, now);
		String updated = clock(now, null);
		int minD1Seq = 0;
		for (int i = 0; i < stops.size(); i++) {
			StopInfo s = (StopInfo) stops.get(i);
			if (s.goBack.equals("1") && (minD1Seq == 0 || s.sequenceNo < minD1Seq)) minD1Seq = s.sequenceNo;
		}
		int nowSec = secondOfDay();
		EstimateTimeInfo.clear(routeId);
		for (int i = 0; i < stops.size(); i++) {
			StopInfo s = (StopInfo) stops.get(i);
			ArrayList labels = new ArrayList();
			StringBuilder html = new StringBuilder();
			ArrayList arrivals = (ArrayList) live.get(s.stopId);
			if (arrivals != null) {
				Collections.sort(arrivals, new Comparator() {
					public int compare(Object a, Object b) {
						return ((Long) ((Object[]) a)[0]).compareTo((Long) ((Object[]) b)[0]);
					}
				});
				for (int j = 0; j < arrivals.size() && j < count; j++) {
					Object[] a = (Object[]) arrivals.get(j);
					long t = ((Long) a[0]).longValue();
					appendRow(html, clock(t, null), (int) Math.max(0, t - now), (String) a[1], true);
					labels.add(a[2]);
				}
				Object[] first = (Object[]) arrivals.get(0);
				EstimateTimeInfo.insertEstimateTime(routeId, s.stopId, (String) first[1], updated, "",
						(int) Math.max(0, ((Long) first[0]).longValue() - now), html.toString());
			} else if (withSchedule) {
				String[] times = schedule(routeId, s, minD1Seq);
				for (int j = 0; j < times.length && labels.size() < count; j++) {
					int m = minutes(times[j]);
					if (m * 60 < nowSec) continue;
					appendRow(html, times[j], m * 60 - nowSec, times[j], false);
					labels.add("@" + times[j]);
				}
				if (labels.isEmpty()) {
					EstimateTimeInfo.insertEstimateTime(routeId, s.stopId, "", "", "", -1, null);
				} else {
					String next = ((String) labels.get(0)).substring(1);
					EstimateTimeInfo.insertEstimateTime(routeId, s.stopId, "", "", next, -98, next + "@@" + html);
				}
			} else {
				EstimateTimeInfo.insertEstimateTime(routeId, s.stopId, "", "", "", -1, null);
			}
			synchronized (stopArrivals) {
				stopArrivals.put(routeId + "&" + s.stopId, labels);
			}
		}
		return true;
	}

	// stopId -> ArrayList of Object[]{Long epoch seconds, vehicle label, trip id}
	private static HashMap matchTrips(JSONArray trips, String routeId, ArrayList stops, long now) {
		HashMap result = new HashMap();
		String rid = routeId.substring(3);
		for (int i = 0; i < trips.length(); i++) {
			JSONObject trip = trips.optJSONObject(i);
			if (trip == null || !rid.equals(trip.optString("route"))) continue;
			JSONArray updates = trip.optJSONArray("stops");
			if (updates == null) continue;
			String dir = tripDirection(trip, stops);
			String label = trip.optString("vehicle");
			if (label.isEmpty()) label = trip.optString("trip");
			for (int j = 0; j < updates.length(); j++) {
				JSONObject u = updates.optJSONObject(j);
				long t = u.optLong("time");
				if (t < now - 30) continue;
				StopInfo s = findStop(stops, u.optString("stop"), dir);
				if (s == null) continue;
				ArrayList list = (ArrayList) result.get(s.stopId);
				if (list == null) {
					list = new ArrayList();
					result.put(s.stopId, list);
				}
				list.add(new Object[] { Long.valueOf(t), label, trip.optString("trip") });
			}
		}
		return result;
	}

	// the trip's direction_id, else the direction holding most of its stops
	private static String tripDirection(JSONObject trip, ArrayList stops) {
		int dir = trip.optInt("dir", -1);
		if (dir == 0 || dir == 1) return "" + dir;
		int n0 = 0, n1 = 0;
		JSONArray updates = trip.optJSONArray("stops");
		for (int j = 0; j < updates.length(); j++) {
			String stopCode = updates.getJSONObject(j).optString("stop");
			if (findStop(stops, stopCode, "0") != null) n0++;
			if (findStop(stops, stopCode, "1") != null) n1++;
		}
		return (n1 > n0) ? "1" : "0";
	}

	static StopInfo findStop(ArrayList stops, String stopCode, String goBack) {
		for (int i = 0; stops != null && i < stops.size(); i++) {
			StopInfo s = (StopInfo) stops.get(i);
			String loc = s.stopLocationId.split("@@")[0];
			if ((goBack == null || s.goBack.equals(goBack)) && loc.length() > 3 && loc.substring(3).equals(stopCode)) return s;
		}
		return null;
	}

	private static void appendRow(StringBuilder html, String clock, int seconds, String label, boolean realtime) {
		if (html.length() > 0) html.append("<br>");
		int min = seconds / 60;
		if (realtime) {
			html.append("<font color=\"#99ff99\">●</font> <b><font color=\"#0000aa\">" + (seconds < 60 ? "&lt;1" : "" + min)
					+ " min</font></b> (" + clock + (label.isEmpty() ? "" : " " + label) + ")");
		} else {
			html.append("<font color=\"#0000ff\">" + clock + "</font> (" + min + " min)");
		}
		html.append("<!--@" + clock + "@" + min + "@" + label + "@-->");
	}

	private static String scheduleKey(StopInfo s) {
		return s.routeId + "&" + s.stopId + "&" + new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	// today's times "HH:mm" of the stop from the host, kept for the day (an empty answer for 10 minutes)
	private static String[] schedule(String routeId, StopInfo s, int minD1Seq) {
		String key = scheduleKey(s);
		synchronized (schedules) {
			Object[] cached = (Object[]) schedules.get(key);
			if (cached != null && (((String[]) cached[0]).length > 0
					|| System.currentTimeMillis() - ((Long) cached[1]).longValue() < 600000)) return (String[]) cached[0];
		}
		String pname = (BusDataSettings.packageName == null) ? "" : BusDataSettings.packageName;
		String text = GtfsLoader.getSchedules(routeId, s.goBack, s.stopId, s.sequenceNo, minD1Seq, 1, pname, -1, null);
		String[] times = (text == null || text.trim().isEmpty()) ? new String[0] : text.trim().split(",");
		synchronized (schedules) {
			schedules.put(key, new Object[] { times, Long.valueOf(System.currentTimeMillis()) });
		}
		return times;
	}

	/**
	 * Decoded GTFS-RT trip updates of the city, downloaded again when older than maxAgeSec; null if the city has no feed.
	 */
	static JSONArray realtimeTrips(String city, int maxAgeSec) {
		synchronized (feeds) {
			Long t = (Long) feedTimes.get(city);
			if (t != null && System.currentTimeMillis() - t.longValue() < maxAgeSec * 1000L) return (JSONArray) feeds.get(city);
		}
		String url = feedUrl(city);
		JSONArray trips = null;
		if (!url.isEmpty()) {
			byte[] data = GtfsLoader.downloadGtfsRt(city, url, 5000, 15000, "tripupdates");
			if (data != null) trips = decodeTripUpdates(data);
		}
		synchronized (feeds) {
			feeds.put(city, trips);
			feedTimes.put(city, Long.valueOf(System.currentTimeMillis()));
		}
		return trips;
	}

	// the city's GTFS-RT trip-update feed as the host's settings name it
	private static String feedUrl(String city) {
		synchronized (feedUrls) {
			String url = (String) feedUrls.get(city);
			if (url != null) return url;
		}
		String url = GtfsLoader.downloadServerData("gtfsrt", city);
		if (url == null) return "";
		url = url.trim();
		if (!url.startsWith("http")) url = "";
		synchronized (feedUrls) {
			feedUrls.put(city, url);
		}
		return url;
	}

	static void resetFeedUrls() {
		synchronized (feedUrls) {
			feedUrls.clear();
		}
		synchronized (feeds) {
			feedTimes.clear();
		}
	}

	/**
	 * GTFS-RT FeedMessage (protobuf) -> trips [{"trip","route","dir","vehicle","stops":[{"stop","seq","time"}]}];
	 * reads only entity.trip_update: trip (1 trip_id, 5 route_id, 6 direction_id), stop_time_update
	 * (1 stop_sequence, 2 arrival / 3 departure . 2 time, 4 stop_id) and vehicle (1 id, 2 label).
	 */
	static JSONArray decodeTripUpdates(byte[] data) {
		JSONArray trips = new JSONArray();
		try {
			for (Object e : fields(data)) {
				if (field(e) != 2) continue;
				for (Object f : fields(bytes(e))) {
					if (field(f) != 3) continue;
					JSONObject trip = new JSONObject();
					JSONArray stops = new JSONArray();
					trip.put("dir", -1);
					String vehicleId = "", vehicleLabel = "";
					for (Object g : fields(bytes(f))) {
						if (field(g) == 1) {
							for (Object h : fields(bytes(g))) {
								if (field(h) == 1) trip.put("trip", text(h));
								else if (field(h) == 5) trip.put("route", text(h));
								else if (field(h) == 6) trip.put("dir", number(h));
							}
						} else if (field(g) == 2) {
							JSONObject stop = new JSONObject();
							long arrival = 0, departure = 0;
							for (Object h : fields(bytes(g))) {
								if (field(h) == 1) stop.put("seq", number(h));
								else if (field(h) == 4) stop.put("stop", text(h));
								else if (field(h) == 2 || field(h) == 3) {
									for (Object k : fields(bytes(h))) {
										if (field(k) != 2) continue;
										if (field(h) == 2) arrival = number(k);
										else departure = number(k);
									}
								}
							}
							stop.put("time", arrival != 0 ? arrival : departure);
							stops.put(stop);
						} else if (field(g) == 3) {
							for (Object h : fields(bytes(g))) {
								if (field(h) == 1) vehicleId = text(h);
								else if (field(h) == 2) vehicleLabel = text(h);
							}
						}
					}
					trip.put("vehicle", vehicleLabel.isEmpty() ? vehicleId : vehicleLabel);
					trip.put("stops", stops);
					trips.put(trip);
				}
			}
		} catch (Exception ex) {
			ReadBusInfoDB.log("GTFS-RT decode failed: " + ex);
		}
		return trips;
	}

	// protobuf fields of one message: Object[]{Integer field, Long varint | byte[] bytes}
	private static ArrayList fields(byte[] b) {
		ArrayList out = new ArrayList();
		int[] p = { 0 };
		while (p[0] < b.length) {
			long key = varint(b, p);
			int type = (int) (key & 7);
			Object value;
			if (type == 0) {
				value = Long.valueOf(varint(b, p));
			} else if (type == 2) {
				int len = (int) varint(b, p);
				value = Arrays.copyOfRange(b, p[0], p[0] + len);
				p[0] += len;
			} else if (type == 1 || type == 5) {
				p[0] += (type == 1) ? 8 : 4;
				value = Long.valueOf(0);
			} else {
				break;
			}
			out.add(new Object[] { Integer.valueOf((int) (key >>> 3)), value });
		}
		return out;
	}

	private static long varint(byte[] b, int[] p) {
		long result = 0;
		for (int shift = 0; p[0] < b.length; shift += 7) {
			int c = b[p[0]++] & 0xff;
			result |= (long) (c & 0x7f) << shift;
			if (c < 0x80) break;
		}
		return result;
	}

	private static int field(Object f) {
		return ((Integer) ((Object[]) f)[0]).intValue();
	}

	private static byte[] bytes(Object f) {
		Object v = ((Object[]) f)[1];
		return (v instanceof byte[]) ? (byte[]) v : new byte[0];
	}

	private static String text(Object f) throws Exception {
		return new String(bytes(f), "UTF-8");
	}

	private static long number(Object f) {
		Object v = ((Object[]) f)[1];
		return (v instanceof Long) ? ((Long) v).longValue() : 0;
	}

	/**
	 * Writes the arrivals of one stop the way the per-stop fetchers do (BusDataPreparer.writeEstimates):
	 * rows Object[]{Integer seconds (-1 unknown), String clock, String vehicle, String destination, String note}.
	 */
	static void insertStopRows(String routeId, String stopId, ArrayList rows) {
		Collections.sort(rows, new Comparator() {
			public int compare(Object a, Object b) {
				int x = ((Integer) ((Object[]) a)[0]).intValue(), y = ((Integer) ((Object[]) b)[0]).intValue();
				return Integer.valueOf(x < 0 ? Integer.MAX_VALUE : x).compareTo(Integer.valueOf(y < 0 ? Integer.MAX_VALUE : y));
			}
		});
		StringBuilder tm = new StringBuilder();
		StringBuilder tmShort = new StringBuilder();
		String firstVehicle = null, eta = "";
		int etaSeconds = -1;
		for (int i = 0; i < rows.size() && i < 3; i++) {
			Object[] r = (Object[]) rows.get(i);
			int sec = ((Integer) r[0]).intValue();
			String clock = (String) r[1], vehicle = (String) r[2], dest = (String) r[3], note = (String) r[4];
			String min = (sec < 0) ? note : (sec <= 60 ? "&lt;1 min" : Math.round(sec / 60.0) + " min");
			String line = (i == 0 && !dest.isEmpty()) ? "To " + dest + "<br>" : "";
			line += "<font color=\"#99ff99\">●</font> <b><font color=\"#0000aa\">" + (i == 0 ? "<big><big>" + min + "</big></big>" : min) + "</font></b>";
			String detail = (vehicle.isEmpty() ? "" : "Veh:" + vehicle) + (clock.isEmpty() ? "" : (vehicle.isEmpty() ? "" : ", ") + "at " + clock)
					+ ((sec < 0 || note.isEmpty()) ? "" : " " + note);
			if (!detail.isEmpty()) line += " (" + detail + ")";
			if (sec >= 0) line += "<!--@" + clock + "@" + (sec / 60) + "@" + (vehicle.isEmpty() ? "-" : vehicle) + "@-->";
			if (i == 0) {
				firstVehicle = vehicle;
				eta = clock;
				etaSeconds = sec;
				tmShort.append(dest.isEmpty() ? "" : "To " + dest);
			} else {
				tmShort.append((i == 1 ? "<br>" : "&emsp;") + "<font color=\"#99ff99\">●</font><b><font color=\"#0000aa\"> <big>" + min + "</big></font></b>");
			}
			if (tm.length() > 0) tm.append("<br>");
			tm.append(line);
		}
		EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, firstVehicle, eta, eta, etaSeconds, tm + "<!-- " + tmShort + " -->");
	}

	static void mark(HashMap queue, Object lock, String key) {
		if (queue == null || lock == null) return;
		synchronized (lock) {
			if (queue.get(key) != null) queue.put(key, 1);
		}
	}

	/**
	 * id: queue ids joined by "@"; fetches each one, marking it done, then marks id done
	 * @return false if one of them failed
	 */
	static boolean fetchEach(String id, HashMap queue, Object lock, Predicate<String> fetchOne) {
		boolean ok = true;
		String[] ids = id.split("@");
		for (int i = 0; i < ids.length; i++) {
			if (!fetchOne.test(ids[i])) ok = false;
			mark(queue, lock, ids[i]);
		}
		mark(queue, lock, id);
		return ok;
	}

	/**
	 * Writes the arrivals of one stop, up to 3 as HTML, for the fetchers whose rows are the text
	 * "seconds(8 digits)@HH:mm@destination@vehicle@realtime 1|0@note" (printed when debug).
	 */
	static void storeArrivals(String routeId, String stopId, ArrayList rows, boolean debug) {
		Collections.sort(rows);
		StringBuilder html = new StringBuilder();
		int estimate = -1;
		String clock = "", vehicle = "";
		for (int i = 0; i < rows.size() && i < 3; i++) {
			String[] r = ((String) rows.get(i)).split("@", -1);
			int seconds = Integer.parseInt(r[0]);
			String minutes = (seconds < 60) ? "&lt;1" : "" + Math.round(seconds / 60.0);
			if (i == 0) {
				estimate = r[4].equals("1") ? seconds : -98;
				clock = r[1];
				vehicle = r[3];
				if (!r[2].isEmpty()) html.append("To " + r[2] + "<br>");
				html.append("\u25cf ");
				minutes = "<big><big>" + minutes + "</big></big>";
			} else {
				html.append("<br>\u25cf next" + (i + 1) + ": ");
			}
			if (r[4].equals("1")) html.append("<b><font color=\"#0000aa\">" + minutes + " min</font></b> (" + r[1] + ")");
			else html.append("<b><font color=\"#0000aa\">Planned at " + r[1] + "</font></b>");
			if (!r[5].isEmpty()) html.append(" " + r[5]);
		}
		EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, vehicle, clock, clock, estimate, html.toString());
		if (debug) System.out.println(routeId + " " + stopId + " " + estimate + " " + html);
	}

	static byte[] httpGetBytes(String url, String headerName, String headerValue) {
		try {
			ReadBusInfoDB.log("Downloading " + url.replaceAll("(key|token|api_key)=[^&]*", "$1=***"));
			return answer(open(url, null, null, 8000, 15000, "User-Agent", "Mozilla/5.0", headerName, headerValue));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Opens url (method null: GET) with the timeouts and the headers given as name, value pairs (a pair
	 * whose name is null is left out), and sends body (null: none) as UTF-8.
	 */
	static HttpURLConnection open(String url, String method, String body, int connectTimeout, int readTimeout, String... headers) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (method != null) con.setRequestMethod(method);
		con.setConnectTimeout(connectTimeout);
		con.setReadTimeout(readTimeout);
		for (int i = 0; i + 1 < headers.length; i += 2) {
			if (headers[i] != null) con.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			con.setDoOutput(true);
			OutputStream os = con.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
		}
		return con;
	}

	// the answer of an opened connection when it is HTTP 200, else null; the connection is closed
	static byte[] answer(HttpURLConnection con) throws Exception {
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			con.disconnect();
			return null;
		}
		InputStream is = con.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) > 0) baos.write(buf, 0, n);
		is.close();
		con.disconnect();
		return baos.toByteArray();
	}

	/**
	 * GET of the per-stop fetchers (headers as in open): the url is printed when debug; the answer
	 * (UTF-8), null unless HTTP 200 or when it failed (the error printed when debug)
	 */
	static String download(String url, int connectTimeout, int readTimeout, boolean debug, String... headers) {
		try {
			if (debug) System.out.println("[BUS] Downloading ...." + url);
			byte[] data = answer(open(url, null, null, connectTimeout, readTimeout, headers));
			return (data == null) ? null : new String(data, "UTF-8");
		} catch (Exception ex) {
			if (debug) ex.printStackTrace();
		}
		return null;
	}

	static String httpGet(String url, String headerName, String headerValue) {
		byte[] data = httpGetBytes(url, headerName, headerValue);
		try {
			return (data == null) ? null : new String(data, "UTF-8");
		} catch (Exception ex) {
			return null;
		}
	}

	// "HH:mm" of an epoch second in the zone (null = the device's)
	static String clock(long epochSec, String tz) {
		SimpleDateFormat f = new SimpleDateFormat("HH:mm");
		if (tz != null) f.setTimeZone(TimeZone.getTimeZone(tz));
		return f.format(new Date(epochSec * 1000));
	}

	// epoch seconds of "yyyy-MM-ddTHH:mm:ss[.fff][Z|+hh:mm]", a time without offset taken in tz; -1 if unreadable
	static long parseIso(String s, String tz) {
		try {
			String rest = s.substring(19).replaceFirst("^\\.\\d+", "");
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			f.setTimeZone(TimeZone.getTimeZone(rest.isEmpty() ? tz : "UTC"));
			long t = f.parse(s.substring(0, 19)).getTime() / 1000;
			if (rest.matches("[+-]\\d\\d:?\\d\\d")) {
				int offset = Integer.parseInt(rest.substring(1, 3)) * 3600 + Integer.parseInt(rest.substring(rest.length() - 2)) * 60;
				t -= rest.startsWith("-") ? -offset : offset;
			}
			return t;
		} catch (Exception ex) {
			return -1;
		}
	}

	private static int minutes(String hhmm) {
		try {
			String[] v = hhmm.trim().split(":");
			return Integer.parseInt(v[0]) * 60 + Integer.parseInt(v[1]);
		} catch (Exception ex) {
			return -1;
		}
	}

	private static int secondOfDay() {
		String[] v = new SimpleDateFormat("HH:mm:ss").format(new Date()).split(":");
		return Integer.parseInt(v[0]) * 3600 + Integer.parseInt(v[1]) * 60 + Integer.parseInt(v[2]);
	}
}
