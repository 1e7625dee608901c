package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * New York (MTA Bus Time): stop arrivals (SIRI StopMonitoring), vehicles of a route (SIRI
 * VehicleMonitoring) and the city database from the OneBusAway API (routes-for-agency, stops-for-route).
 * Route ids are the MTA line ids without agency ("B63"), stop ids the stop codes ("308209").
 */
public class BusDataPreparer4 {
	public boolean debug = false;
	public String lastUrl = "";
	private static String apiKey = "YOUR_API_KEY";
	private static final String TZ = "America/New_York";
	private String op = "nyc";
	private JSONArray stopLocations, stops, routes;
	private HashSet seenStops;

	/**
	 * @param key "routeId&stopLocationId&stopId"
	 */
	public boolean fetchStopMonitoring(String key, HashMap queue, Object lock) {
		try {
			String[] v = key.split("&");
			if (v.length != 3) return false;
			String routeId = v[0], stopId = v[2];
			String dir = stopId.substring(stopId.lastIndexOf('_') + 1);
			EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, null, null, null, -1, null);
			lastUrl = StringDecoder2.urlPrefix(1) + "bustime.mta.info/api/siri/stop-monitoring.json?key=" + apiKey
					+ "&version=2&MonitoringRef=" + v[1].substring(3);
			String text = ArrivalCalculator.httpGet(lastUrl, null, null);
			if (text == null) return false;
			JSONArray visits = delivery(text, "StopMonitoringDelivery").optJSONArray("MonitoredStopVisit");
			long now = System.currentTimeMillis() / 1000;
			ArrayList rows = new ArrayList();
			for (int i = 0; visits != null && i < visits.length(); i++) {
				JSONObject journey = visits.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
				if (!suffix(journey.optString("LineRef")).equals(routeId.substring(3))) continue;
				if (!journey.optString("DirectionRef", dir).equals(dir)) continue;
				JSONObject call = journey.optJSONObject("MonitoredCall");
				if (call == null) continue;
				long t = ArrivalCalculator.parseIso(call.optString("ExpectedArrivalTime", ""), TZ);
				String distance = "";
				JSONObject distances = call.has("Extensions") ? call.getJSONObject("Extensions").optJSONObject("Distances") : null;
				if (distances != null) distance = distances.optString("PresentableDistance");
				if (t < 0 && distance.isEmpty()) continue;
				rows.add(new Object[] { Integer.valueOf(t < 0 ? -1 : (int) Math.max(0, t - now)), t < 0 ? "" : ArrivalCalculator.clock(t, TZ),
						suffix(journey.optString("VehicleRef")), name(journey.opt("DestinationName")), distance });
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

	/**
	 * Vehicles of the route by the stop each one reaches next: "nycB63" ->
	 * {stopId ("nyc308209_0") -> vehicle ids}; fills estimateTimes[stopId] = seconds of the first vehicle there.
	 */
	public HashMap<String, HashSet<String>> collectStopVehicles(String routeId, HashMap<String, Integer> estimateTimes) {
		HashMap<String, HashSet<String>> result = new HashMap<String, HashSet<String>>();
		try {
			String agency = "MTA NYCT";
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			if (routeInfo != null && !routeInfo.getCompanyName().split("#")[0].trim().isEmpty()) {
				agency = routeInfo.getCompanyName().split("#")[0].trim();
			}
			lastUrl = StringDecoder2.urlPrefix(1) + "bustime.mta.info/api/siri/vehicle-monitoring.json?key=" + apiKey
					+ "&version=2&LineRef=" + URLEncoder.encode(agency + "_" + routeId.substring(3), "UTF-8");
			String text = ArrivalCalculator.httpGet(lastUrl, null, null);
			if (text == null) return result;
			JSONArray activities = delivery(text, "VehicleMonitoringDelivery").optJSONArray("VehicleActivity");
			long now = System.currentTimeMillis() / 1000;
			for (int i = 0; activities != null && i < activities.length(); i++) {
				JSONObject journey = activities.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
				JSONObject call = journey.optJSONObject("MonitoredCall");
				if (call == null) continue;
				String stopId = routeId.substring(0, 3) + suffix(call.optString("StopPointRef")) + "_" + journey.optString("DirectionRef", "0");
				HashSet<String> vehicles = result.get(stopId);
				if (vehicles == null) {
					vehicles = new HashSet<String>();
					result.put(stopId, vehicles);
				}
				vehicles.add(suffix(journey.optString("VehicleRef")));
				long t = ArrivalCalculator.parseIso(call.optString("ExpectedArrivalTime", ""), TZ);
				Integer known = (estimateTimes == null) ? null : estimateTimes.get(stopId);
				if (t >= 0 && estimateTimes != null && (known == null || known.intValue() > t - now)) {
					estimateTimes.put(stopId, Integer.valueOf((int) Math.max(0, t - now)));
				}
			}
		} catch (Exception ex) {
			if (debug) ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Fills the three "result" arrays of the city database for operator op ("nyc" MTA New York City
	 * Transit, "ny2" MTA Bus Company); downloads are kept in tempDir.
	 */
	public void build(String op, String tempDir, JSONObject stopLocationResult, JSONObject stopResult, JSONObject routeResult) {
		this.op = op;
		stopLocations = new JSONArray();
		stops = new JSONArray();
		routes = new JSONArray();
		seenStops = new HashSet();
		String base = StringDecoder2.urlPrefix(1) + "bustime.mta.info/api/where/";
		try {
			String agency = op.equals("ny2") ? "MTABC" : "MTA NYCT";
			JSONArray list = routeList(fetch(base + "routes-for-agency/" + URLEncoder.encode(agency, "UTF-8").replace("+", "%20")
					+ ".json?key=" + apiKey + "&version=2", tempDir + "/AgencyRoute" + op + ".json"));
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject route = list.getJSONObject(i);
				String id = route.getString("id");
				JSONObject json = fetch(base + "stops-for-route/" + URLEncoder.encode(id, "UTF-8").replace("+", "%20") + ".json?key="
						+ apiKey + "&includePolylines=false&version=2", tempDir + "/RouteStop" + op + "_" + suffix(id) + ".json");
				if (json != null) addRoute(route, json.getJSONObject("data"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		stopLocationResult.put("result", stopLocations);
		stopResult.put("result", stops);
		routeResult.put("result", routes);
	}

	private void addRoute(JSONObject route, JSONObject data) {
		String routeId = suffix(route.getString("id"));
		HashMap stopById = new HashMap();
		JSONArray refStops = data.getJSONObject("references").getJSONArray("stops");
		for (int i = 0; i < refStops.length(); i++) {
			stopById.put(refStops.getJSONObject(i).getString("id"), refStops.getJSONObject(i));
		}
		JSONArray groupings = data.getJSONObject("entry").getJSONArray("stopGroupings");
		JSONArray groups = null;
		for (int i = 0; i < groupings.length() && groups == null; i++) {
			if (groupings.getJSONObject(i).optString("type").equals("direction")) groups = groupings.getJSONObject(i).getJSONArray("stopGroups");
		}
		if (groups == null || groups.length() == 0) return;
		String[] headsigns = { "", "" };
		String firstStop = "";
		for (int g = 0; g < groups.length() && g < 2; g++) {
			JSONObject group = groups.getJSONObject(g);
			String goBack = group.optString("id").equals("1") ? "1" : (group.optString("id").equals("0") ? "0" : "" + g);
			headsigns[g] = group.getJSONObject("name").optString("name").replace(",", "");
			JSONArray ids = group.getJSONArray("stopIds");
			for (int k = 0; k < ids.length(); k++) {
				JSONObject stop = (JSONObject) stopById.get(ids.getString(k));
				if (stop == null) continue;
				String code = suffix(stop.getString("id"));
				String name = stop.optString("name").replace(",", "");
				if (firstStop.isEmpty()) firstStop = name;
				stops.put(stopRow(goBack, k + 1, routeId, code, name, stop.getDouble("lat"), stop.getDouble("lon")));
				if (seenStops.add(code)) {
					String direction = stop.optString("direction");
					stopLocations.put(locationRow(code, name, name + (direction.isEmpty() ? "" : "@" + direction),
							stop.getDouble("lat"), stop.getDouble("lon")));
				}
			}
		}
		String name = route.optString("shortName", routeId).replace(",", "") + "##" + route.optString("agencyId");
		routes.put(routeRow(routeId, name, headsigns[1].isEmpty() ? firstStop : headsigns[1], headsigns[0]));
	}

	/** Writes "agency" (agencyId^name^url) from the agencies of the route list kept by build. */
	public void writeAuxiliaryFiles(String tempDir, String dir) {
		try {
			JSONObject json = new JSONObject(FileUtil.read(tempDir + "/AgencyRoute" + op + ".json", "UTF-8"));
			JSONArray agencies = json.getJSONObject("data").getJSONObject("references").getJSONArray("agencies");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < agencies.length(); i++) {
				JSONObject a = agencies.getJSONObject(i);
				sb.append(a.getString("id") + "^" + a.optString("name") + "^" + a.optString("url") + "\n");
			}
			FileUtil.writeFile(dir + "/agency", sb.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes "routecity": the boroughs each route of the database serves, from MTA's route prefixes
	 * (BxM = Bronx and Manhattan), so that getIntercityRoutesByCity finds the routes between two boroughs.
	 */
	public void writeExtraFiles(String tempDir, String dir) {
		try {
			JSONArray list = routeList(new JSONObject(FileUtil.read(tempDir + "/AgencyRoute" + op + ".json", "UTF-8")));
			String[][] prefixes = { { "BxM", "Bronx", "Manhattan" }, { "BM", "Brooklyn", "Manhattan" }, { "QM", "Queens", "Manhattan" },
					{ "SIM", "StatenIsland", "Manhattan" }, { "Bx", "Bronx" }, { "B", "Brooklyn" }, { "M", "Manhattan" },
					{ "Q", "Queens" }, { "S", "StatenIsland" } };
			HashMap boroughRoutes = new HashMap();
			for (int i = 0; i < list.length(); i++) {
				String routeId = suffix(list.getJSONObject(i).getString("id"));
				if (!new File(tempDir + "/RouteStop" + op + "_" + routeId + ".json").exists()) continue;
				for (int p = 0; p < prefixes.length; p++) {
					if (!routeId.startsWith(prefixes[p][0]) || routeId.length() == prefixes[p][0].length()
							|| !Character.isDigit(routeId.charAt(prefixes[p][0].length()))) continue;
					for (int b = 1; b < prefixes[p].length; b++) {
						StringBuilder ids = (StringBuilder) boroughRoutes.get(prefixes[p][b]);
						if (ids == null) boroughRoutes.put(prefixes[p][b], ids = new StringBuilder());
						ids.append((ids.length() == 0 ? "" : ",") + op + routeId);
					}
					break;
				}
			}
			StringBuilder sb = new StringBuilder();
			for (Iterator it = boroughRoutes.keySet().iterator(); it.hasNext();) {
				String borough = (String) it.next();
				sb.append(borough + " " + boroughRoutes.get(borough) + "\n");
			}
			FileUtil.writeFile(dir + "/routecity", sb.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private JSONObject fetch(String url, String file) {
		lastUrl = url;
		return fetchJson(url, file, null, null);
	}

	// ---- shared by the database builders (WdcDataBuilder, WdtDataBuilder, ChicagoRailDataBuilder, ...)

	// GET of url (header: name and value, or null) as JSON, its text kept in file; null if it failed or is no object
	static JSONObject fetchJson(String url, String file, String headerName, String headerValue) {
		String text = ArrivalCalculator.httpGet(url, headerName, headerValue);
		if (text == null) return null;
		FileUtil.writeFile(file, text);
		try {
			return new JSONObject(text);
		} catch (Exception ex) {
			return null;
		}
	}

	// row of the stop "result" array; its stationId is code + "_" + goBack
	static JSONObject stopRow(Object goBack, int seqNo, String routeId, String code) {
		JSONObject row = new JSONObject();
		row.put("goBack", goBack);
		row.put("seqNo", seqNo);
		row.put("routeId", routeId);
		row.put("stationId", code + "_" + goBack);
		row.put("stopLocationId", code);
		return row;
	}

	// row of the stop "result" array with the station's name and position
	static JSONObject stopRow(Object goBack, int seqNo, String routeId, String code, String name, double lat, double lon) {
		JSONObject row = stopRow(goBack, seqNo, routeId, code);
		row.put("stationNameZh", name);
		row.put("stationEn", name);
		row.put("latitude", lat);
		row.put("longitude", lon);
		return row;
	}

	// row of the stop location "result" array (lat and lon as given: numbers or text)
	static JSONObject locationRow(String code, String name, String english, Object lat, Object lon) {
		JSONObject loc = new JSONObject();
		loc.put("id", code);
		loc.put("name", name);
		loc.put("english", english);
		loc.put("lat", lat);
		loc.put("lon", lon);
		return loc;
	}

	// row of the route "result" array; the English name and ends are the same
	static JSONObject routeRow(String routeId, String name, String departure, String destination) {
		JSONObject row = new JSONObject();
		row.put("routeId", routeId);
		row.put("name", name);
		row.put("english", name);
		row.put("destination", destination);
		row.put("departure", departure);
		row.put("destinationen", destination);
		row.put("departureen", departure);
		return row;
	}

	// OneBusAway list: data.list (version 2) or data (version 1)
	private static JSONArray routeList(JSONObject json) {
		if (json == null) return null;
		Object data = json.opt("data");
		return (data instanceof JSONArray) ? (JSONArray) data : ((JSONObject) data).optJSONArray("list");
	}

	private static JSONObject delivery(String text, String name) {
		return new JSONObject(text).getJSONObject("Siri").getJSONObject("ServiceDelivery").getJSONArray(name).getJSONObject(0);
	}

	// "MTA NYCT_B63" -> "B63", "MTA_308209" -> "308209"
	private static String suffix(String ref) {
		return ref.substring(ref.indexOf('_') + 1);
	}

	private static String name(Object value) {
		if (value instanceof JSONArray) return ((JSONArray) value).optString(0);
		return (value == null) ? "" : value.toString();
	}
}
