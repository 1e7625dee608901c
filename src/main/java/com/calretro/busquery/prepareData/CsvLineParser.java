package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CSV lines (quote-aware split, name normaliser), time helpers ("HH:mm"), URL pieces,
 * and London buses: arrival times from TfL Countdown (URA instant_V1) or, when it gives
 * nothing, from the TfL API, and the London bus database built from the TfL API.
 *
 * Countdown answers one JSON array per line: [4,"1.0",serverTimeMs] first, then one
 * [1, ...] per prediction whose fields come in Countdown's fixed order (FIELD_ORDER),
 * restricted to the ReturnList of the request. EstimatedTime is epoch ms.
 * London ids: route "lon"+LineID, stop location "lon"+NaPTAN code, stop "lon"+NaPTAN+"_"+goBack
 * where goBack = DirectionID - 1 (TfL API: outbound 0, inbound 1).
 */
public class CsvLineParser {

	public static boolean debug = false;
	public static String baseUrl = defaultBaseUrl();

	private static final String[] FIELD_ORDER = {"StopPointName", "StopID", "StopCode1", "StopCode2",
			"StopPointType", "Towards", "Bearing", "StopPointIndicator", "StopPointState", "Latitude",
			"Longitude", "VisitNumber", "TripID", "VehicleID", "RegistrationNumber", "LineID", "LineName",
			"DirectionID", "DestinationText", "DestinationName", "EstimatedTime"};
	private static final String ESTIMATE_FIELDS = "StopCode2,LineID,DirectionID,RegistrationNumber,EstimatedTime";
	private static final String STOP_FIELDS = "LineID,EstimatedTime,StopID,DirectionId,RegistrationNumber,StopPointIndicator,DestinationName";
	private static final String LONDON = "Europe/London";

	private static String defaultBaseUrl() {
		return KeyManager.getUrlScheme(1) + "countdown.api.tfl.gov.uk/interfaces/ura/instant_V1";
	}

	static String tflRoot() {
		return KeyManager.getUrlScheme(1) + "api.tfl.gov.uk/";
	}

	// Countdown endpoint; empty or null goes back to the default one
	public static void setBaseUrl(String url) {
		baseUrl = (url == null || url.trim().isEmpty()) ? defaultBaseUrl() : url.trim();
	}

	// Countdown predictions of a whole line (route id without the city prefix)
	public static String buildEstimateUrl(String routeId) {
		return baseUrl + "?LineID=" + routeId + "&ReturnList=" + ESTIMATE_FIELDS;
	}

	// TfL API arrivals of a whole line
	public static String buildTflUrl(String routeId) {
		return tflRoot() + "Line/" + routeId + "/Arrivals";
	}

	// position of a field in a prediction row [1, ...] answered for returnList
	private static int field(String returnList, String name) {
		String list = "," + returnList.toLowerCase() + ",";
		int pos = 1;
		for (int i = 0; i < FIELD_ORDER.length; i++) {
			if (FIELD_ORDER[i].equalsIgnoreCase(name)) return pos;
			if (list.contains("," + FIELD_ORDER[i].toLowerCase() + ",")) pos++;
		}
		return -1;
	}

	// Countdown answer -> rows of one line plus the server time at index 0 (Long), null rows skipped
	private static ArrayList readCountdown(String text) {
		ArrayList rows = new ArrayList();
		rows.add(Long.valueOf(System.currentTimeMillis()));
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			try {
				JSONArray row = new JSONArray(lines[i].trim());
				if (row.getInt(0) == 4) rows.set(0, Long.valueOf(row.getLong(2)));
				else if (row.getInt(0) == 1) rows.add(row);
			} catch (Exception e) {
			}
		}
		return rows;
	}

	/**
	 * Countdown predictions of a line into EstimateTimeInfo (earliest bus per stop)
	 * @return number of stops with an estimate, 0 = nothing usable
	 */
	public int parseEstimates(String cityCode, String routeId, String text) {
		ArrayList rows = readCountdown(text);
		long now = ((Long) rows.get(0)).longValue();
		String line = routeId.substring(3);
		HashMap best = new HashMap();
		for (int i = 1; i < rows.size(); i++) {
			JSONArray row = (JSONArray) rows.get(i);
			try {
				if (!row.get(field(ESTIMATE_FIELDS, "LineID")).toString().equalsIgnoreCase(line)) continue;
				String stopId = cityCode + row.get(field(ESTIMATE_FIELDS, "StopCode2")) + "_"
						+ (row.getInt(field(ESTIMATE_FIELDS, "DirectionID")) - 1);
				long arrival = row.getLong(field(ESTIMATE_FIELDS, "EstimatedTime"));
				keepEarliest(best, stopId, arrival, row.get(field(ESTIMATE_FIELDS, "RegistrationNumber")).toString());
			} catch (Exception e) {
				if (debug) e.printStackTrace();
			}
		}
		return store(routeId, best, now);
	}

	/**
	 * TfL API arrivals of a line ([{naptanId, direction, expectedArrival, timeToStation, vehicleId}])
	 * into EstimateTimeInfo; @return number of stops with an estimate
	 */
	public int parseTflEstimates(String cityCode, String routeId, String text) {
		HashMap best = new HashMap();
		long now = System.currentTimeMillis();
		try {
			JSONArray arrivals = new JSONArray(text);
			for (int i = 0; i < arrivals.length(); i++) {
				JSONObject o = arrivals.getJSONObject(i);
				String goBack = o.optString("direction", "").equals("inbound") ? "1" : "0";
				keepEarliest(best, cityCode + o.getString("naptanId") + "_" + goBack,
						now + o.getLong("timeToStation") * 1000, o.optString("vehicleId", ""));
			}
		} catch (Exception e) {
			if (debug) e.printStackTrace();
		}
		return store(routeId, best, now);
	}

	private static void keepEarliest(HashMap best, String stopId, long arrival, String plate) {
		Object[] old = (Object[]) best.get(stopId);
		if (old == null || arrival < ((Long) old[0]).longValue()) {
			best.put(stopId, new Object[] {Long.valueOf(arrival), plate});
		}
	}

	private static int store(String routeId, HashMap best, long now) {
		if (best.isEmpty()) return 0;
		EstimateTimeInfo.clear(routeId);
		String updateTime = clock(now);
		for (Iterator it = best.keySet().iterator(); it.hasNext();) {
			String stopId = (String) it.next();
			Object[] value = (Object[]) best.get(stopId);
			long arrival = ((Long) value[0]).longValue();
			int seconds = (int) Math.max(0, (arrival - now) / 1000);
			EstimateTimeInfo.insertEstimateTime(routeId, stopId, (String) value[1], updateTime, clock(arrival), seconds, null);
			if (debug) System.out.println(routeId + " " + stopId + " " + seconds);
		}
		EstimateTimeInfo.clearPlateNum(routeId);
		return best.size();
	}

	private static String clock(long ms) {
		return ArrivalCalculator.clock(ms / 1000, LONDON);
	}

	/**
	 * Countdown predictions of one stop ("lon<stop>_<goBack>", answer of the ReturnList
	 * LineID,EstimatedTime,StopID,DirectionId,RegistrationNumber,StopPointIndicator,DestinationName)
	 * @return StopInfo per bus (routeId "lon"+LineID, estimateTime seconds, platform
	 *         "indicator to destination", plateNum), soonest first
	 */
	public ArrayList parseStopTimes(String laptId, String text) {
		ArrayList result = new ArrayList();
		ArrayList rows = readCountdown(text);
		long now = ((Long) rows.get(0)).longValue();
		String cityCode = laptId.substring(0, 3);
		for (int i = 1; i < rows.size(); i++) {
			JSONArray row = (JSONArray) rows.get(i);
			try {
				int seconds = (int) Math.max(0, (row.getLong(field(STOP_FIELDS, "EstimatedTime")) - now) / 1000);
				StopInfo stopInfo = new StopInfo(cityCode + row.get(field(STOP_FIELDS, "LineID")), laptId,
						laptId.split("_")[0], "" + (row.getInt(field(STOP_FIELDS, "DirectionID")) - 1), 0, seconds,
						row.get(field(STOP_FIELDS, "StopPointIndicator")) + " to " + row.get(field(STOP_FIELDS, "DestinationName")),
						row.get(field(STOP_FIELDS, "RegistrationNumber")).toString());
				int pos = 0;
				while (pos < result.size() && ((StopInfo) result.get(pos)).estimateTime <= seconds) pos++;
				result.add(pos, stopInfo);
			} catch (Exception e) {
				if (debug) e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * London bus database from the TfL API (Line/Mode/bus, Line/<id>/Route/Sequence/outbound|inbound):
	 * writes route, stop, stoplocation and idmap (NaPTAN code mapped to itself: query Countdown by StopCode2)
	 */
	public static void build(String operator, String dir) {
		try {
			JSONArray lines = new JSONArray(download(tflRoot() + "Line/Mode/bus"));
			StringBuilder routes = new StringBuilder(), stops = new StringBuilder();
			StringBuilder locations = new StringBuilder(), idmap = new StringBuilder();
			HashSet locationIds = new HashSet();
			for (int i = 0; i < lines.length(); i++) {
				String lineId = lines.getJSONObject(i).getString("id");
				String name = lines.getJSONObject(i).optString("name", lineId).replace(",", "");
				String departure = "", destination = "";
				for (int goBack = 0; goBack < 2; goBack++) {
					String answer = download(tflRoot() + "Line/" + lineId + "/Route/Sequence/" + (goBack == 0 ? "outbound" : "inbound"));
					JSONArray points = longestSequence(answer);
					for (int j = 0; j < points.length(); j++) {
						JSONObject p = points.getJSONObject(j);
						String code = p.getString("id");
						String stopName = p.getString("name").replace(",", "/");
						stops.append(goBack + "," + (j + 1) + "," + operator + lineId + "," + operator + code + "_" + goBack + "," + operator + code + "\n");
						if (locationIds.add(code)) {
							locations.append(operator + code + "," + p.get("lon") + "," + stopName + "," + p.get("lat") + "," + stopName + "," + stopName + "\n");
							idmap.append(code + "," + code + "\n");
						}
						if (goBack == 0 && j == 0) departure = stopName;
						if (goBack == 0 && j == points.length() - 1) destination = stopName;
					}
				}
				routes.append(destination + "," + departure + "," + name + "," + operator + lineId + "," + name + ","
						+ destination + "," + departure + "," + name + "\n");
				if (debug) System.out.println(lineId + " " + departure + " - " + destination);
			}
			FileUtil.writeFile(dir + "/route", routes.toString());
			FileUtil.writeFile(dir + "/stop", stops.toString());
			FileUtil.writeFile(dir + "/stoplocation", locations.toString());
			FileUtil.writeFile(dir + "/idmap", idmap.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// stop points of the longest branch in a TfL route sequence answer (empty if none); also for the Tube
	static JSONArray longestSequence(String answer) {
		JSONArray longest = new JSONArray();
		try {
			JSONArray sequences = new JSONObject(answer).getJSONArray("stopPointSequences");
			for (int i = 0; i < sequences.length(); i++) {
				JSONArray points = sequences.getJSONObject(i).getJSONArray("stopPoint");
				if (points.length() > longest.length()) longest = points;
			}
		} catch (Exception e) {
		}
		return longest;
	}

	private static String download(String urlStr) {
		return ArrivalCalculator.download(urlStr, 10000, 20000, debug, "Accept", "application/json");
	}

	/**
	 * Splits a CSV line at commas outside double quotes; enclosing quotes are removed and ""
	 * inside quotes becomes "; empty fields are kept
	 */
	public static String[] parseLine(String line) {
		ArrayList fields = new ArrayList();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (c == ',' && !quoted) {
				fields.add(field.toString());
				field = new StringBuilder();
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return (String[]) fields.toArray(new String[fields.size()]);
	}

	public static String[] splitCsvLine(String line) {
		return parseLine(line);
	}

	// "TSIM SHA TSUI  (CIRCULAR)" -> "Tsim Sha Tsui (Circular)"
	public static String normalizeName(String name) {
		if (name == null) return "";
		String text = name.trim().replaceAll("\\s+", " ");
		StringBuilder result = new StringBuilder();
		char prev = ' ';
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			boolean inWord = Character.isLetterOrDigit(prev) || prev == '\'';
			result.append(inWord ? Character.toLowerCase(c) : Character.toUpperCase(c));
			prev = c;
		}
		return result.toString();
	}

	// "HH:mm[:ss]" -> minutes after midnight
	private static int toMinutes(String time) {
		String[] parts = time.trim().split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	private static String fromMinutes(int minutes) {
		minutes = ((minutes % 1440) + 1440) % 1440;
		return String.format("%02d:%02d", minutes / 60, minutes % 60);
	}

	// "HH:mm" plus minutes; past midnight it goes on as "24:05", so it still compares after the day's times
	public static String addMinutes(String time, int minutes) {
		int total = toMinutes(time) + minutes;
		return (total < 0) ? fromMinutes(total) : String.format("%02d:%02d", total / 60, total % 60);
	}

	// "HH:mm[:ss]" moved by minutes (may be negative), seconds kept
	public static String shiftTime(String time, int minutes) {
		String[] parts = time.trim().split(":");
		return fromMinutes(toMinutes(time) + minutes) + (parts.length > 2 ? ":" + parts[2] : "");
	}

	// minutes from time a to the later time b (over midnight when b is earlier on the clock)
	public static int timeDifference(String a, String b) {
		int difference = toMinutes(b) - toMinutes(a);
		return difference < 0 ? difference + 1440 : difference;
	}

	// time code "H:mm", "HHmm" or "HH:mm[:ss]" as "HH:mm", moved by minutes
	public static String normalizeCode(String time, int minutes) {
		String text = time.trim();
		if (!text.contains(":") && text.length() >= 3) {
			text = text.substring(0, text.length() - 2) + ":" + text.substring(text.length() - 2);
		}
		return fromMinutes(toMinutes(text) + minutes);
	}

	// infix of the mybustracker web-service host name ("ws.mybustracker" + token + ".co.uk")
	public static String getToken() {
		return "";
	}

	// path suffix of Tisséo's stops_schedules service (the plain JSON service)
	public static String pathSuffix() {
		return "";
	}

	// path suffix of the MOTC rail daily timetable for origin-destination queries (DailyTimetable/OD)
	public static String getTimetablePathSuffix() {
		return "";
	}
}
