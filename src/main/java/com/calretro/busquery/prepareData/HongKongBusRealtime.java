package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hong Kong real-time bus data from the operators' open APIs: arrival times at a stop (KMB/LWB, Citybus, NLB,
 * MTR bus), MTR bus positions, and the KMB/LWB routes that the Transport Department data leaves out (DB builder).
 * KMB routes added here have the id "KMB" + route number and KMB's own stop ids; Citybus stops are mapped to
 * Citybus's ids through the DB's idmap (CtbNwfbIdMapBuilder).
 */
public class HongKongBusRealtime {
	public static int ctbNwfbServer = 0;       // Citybus ETA API: 0 the "citybus" v2 API, 1 the older "citybus-nwfb" v1 one
	public static int nlbServer = 0;           // NLB ETA API: 0 v2, 1 v1
	public static int nlbAccessDelayTime = 0;  // milliseconds to wait before each NLB request (its rate limit)
	static String language = "tc";             // "tc" or "en"
	static HashSet wholeRouteIds = new HashSet();

	private static final String api = "rt.data.gov.hk/";
	private static final String kmbApi = "data.etabus.gov.hk/v1/transport/kmb/";

	public static void setRealtimeLanguage(String lang) {
		language = (lang != null && lang.toLowerCase().startsWith("en")) ? "en" : "tc";
	}

	/**
	 * Route ids (or city codes) whose arrival times come for the whole route at once, separated by spaces or commas
	 */
	public static void setWholeRouteId(String ids) {
		HashSet set = new HashSet();
		if (ids != null) {
			String[] items = ids.trim().split("[,\\s]+");
			for (int i = 0; i < items.length; i++) {
				if (!items[i].isEmpty()) set.add(items[i]);
			}
		}
		wholeRouteIds = set;
	}

	public static boolean isRealtimeWholeRoute(String routeId) {
		return routeId != null && routeId.length() >= 3 && (wholeRouteIds.contains(routeId) || wholeRouteIds.contains(routeId.substring(0, 3)));
	}

	// routes that an operator's real-time API serves
	public static boolean isRealtimeRoute(String routeId) {
		return company(routeId) != null;
	}

	// "KMB" (KMB and LWB), "CTB", "NLB", "MTR" (MTR bus), or null when no real-time API serves the route
	private static String company(String routeId) {
		if (routeId == null || routeId.length() <= 3) return null;
		if (routeId.startsWith("hkm")) return "MTR";
		if (!routeId.startsWith("hkb")) return null;
		if (routeId.startsWith("hkbKMB")) return "KMB";
		RouteInfo route = ReadBusInfoDB.getRouteInfo(routeId);
		if (route == null) return null;
		String c = (route.companyNameEn + " " + route.companyName).toUpperCase();
		if (c.contains("KMB") || c.contains("LWB")) return "KMB";
		if (c.contains("CTB") || c.contains("NWFB") || c.contains("CITYBUS")) return "CTB";
		if (c.contains("NLB")) return "NLB";
		return null;
	}

	// route number for the operator's API: KMB routes added here carry it in their id
	private static String routeNumber(String routeId, String busId) {
		if (busId != null && !busId.isEmpty()) return busId;
		if (routeId.startsWith("hkbKMB")) return routeId.substring(6);
		RouteInfo route = ReadBusInfoDB.getRouteInfo(routeId);
		return (route != null) ? route.name : routeId.substring(3);
	}

	/**
	 * Arrival times at a stop: rows "HH:mm (n min)[ remark]" joined by "<br>", soonest first; null when the download failed.
	 * @param busId the operator's route number or id (NLB: its routeId); null or "": from the route
	 * @param stopId the stop id of the route ("hkb…_0")
	 * @param bReturnExceptTime also the rows that have no time, only a remark
	 */
	public String getRealtime(String routeId, String busId, String stopId, boolean bReturnExceptTime) {
		String company = company(routeId);
		if (company == null || stopId == null || stopId.length() <= 3) return null;
		try {
			StopInfo stop = null;
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			for (int i = 0; stops != null && i < stops.size() && stop == null; i++) {
				if (((StopInfo) stops.get(i)).stopId.equals(stopId)) stop = (StopInfo) stops.get(i);
			}
			String location = (stop != null) ? stop.stopLocationId.split("@@")[0] : stopId.split("_")[0];
			String goBack = (stop != null) ? stop.goBack : (stopId.split("_").length > 1 ? stopId.split("_")[1] : "0");
			String code = location.substring(3);
			String route = routeNumber(routeId, busId);
			boolean en = language.equals("en");
			ArrayList rows = new ArrayList(); // Object[]{Long millis or -1, String remark}
			if (company.equals("KMB") || company.equals("CTB")) {
				String url;
				if (company.equals("KMB")) {
					url = ServerConfig.getUrlPrefix(1) + kmbApi + "eta/" + code + "/" + URLEncoder.encode(route, "UTF-8") + "/1";
				} else {
					String ctbStop = (String) ReadBusInfoDB.londonLaptIdStopId.get(location);
					url = ServerConfig.getUrlPrefix(1) + api + ((ctbNwfbServer == 1) ? "v1/transport/citybus-nwfb/eta/CTB/" : "v2/transport/citybus/eta/CTB/")
							+ ((ctbStop != null) ? ctbStop : code) + "/" + URLEncoder.encode(route, "UTF-8");
				}
				String text = new CtbNwfbIdMapBuilder().request(url, "get", null, null, 2);
				if (text == null) return null;
				JSONArray data = new JSONObject(text).getJSONArray("data");
				SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
				for (int i = 0; i < data.length(); i++) {
					JSONObject eta = data.getJSONObject(i);
					if (!eta.optString("dir", "O").equals(goBack.equals("1") ? "I" : "O")) continue;
					String time = eta.isNull("eta") ? "" : eta.optString("eta", "");
					long t = time.isEmpty() ? -1 : iso.parse(time).getTime();
					rows.add(new Object[] { Long.valueOf(t), eta.optString(en ? "rmk_en" : "rmk_tc", "") });
				}
			} else if (company.equals("NLB")) {
				if (nlbAccessDelayTime > 0) Thread.sleep(nlbAccessDelayTime);
				String url = ServerConfig.getUrlPrefix(1) + api + ((nlbServer == 1) ? "v1" : "v2") + "/transport/nlb/stop.php?action=estimatedArrivals&routeId="
						+ URLEncoder.encode(route, "UTF-8") + "&stopId=" + code + "&language=" + (en ? "en" : "zh");
				String text = new CtbNwfbIdMapBuilder().request(url, "get", null, null, 2);
				if (text == null) return null;
				JSONArray data = new JSONObject(text).optJSONArray("estimatedArrivals");
				SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				local.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
				for (int i = 0; data != null && i < data.length(); i++) {
					JSONObject eta = data.getJSONObject(i);
					String time = eta.optString("estimatedArrivalTime", "");
					long t = time.isEmpty() ? -1 : local.parse(time).getTime();
					String remark = eta.optString("noGPS").equals("1") ? (en ? "Scheduled" : "預定班次") : "";
					rows.add(new Object[] { Long.valueOf(t), remark });
				}
			} else {
				JSONObject schedule = mtrSchedule(route);
				if (schedule == null) return null;
				JSONArray busStops = schedule.optJSONArray("busStop");
				long now = System.currentTimeMillis();
				for (int i = 0; busStops != null && i < busStops.length(); i++) {
					JSONObject busStop = busStops.getJSONObject(i);
					if (!code.equals(busStop.optString("busStopId"))) continue;
					JSONArray buses = busStop.optJSONArray("bus");
					for (int j = 0; buses != null && j < buses.length(); j++) {
						JSONObject bus = buses.getJSONObject(j);
						String seconds = bus.optString("arrivalTimeInSecond", "");
						if (seconds.isEmpty()) seconds = bus.optString("departureTimeInSecond", "");
						long t = seconds.isEmpty() ? -1 : now + Long.parseLong(seconds) * 1000;
						String remark = bus.optString("isScheduled").equals("1") ? (en ? "Scheduled" : "預定班次") : "";
						rows.add(new Object[] { Long.valueOf(t), remark });
					}
				}
			}
			return formatRows(rows, bReturnExceptTime);
		} catch (Exception ex) {
		}
		return null;
	}

	private static String formatRows(ArrayList rows, boolean bReturnExceptTime) {
		Collections.sort(rows, new Comparator() {
			public int compare(Object a, Object b) {
				long x = ((Long) ((Object[]) a)[0]).longValue(), y = ((Long) ((Object[]) b)[0]).longValue();
				return Long.valueOf(x < 0 ? Long.MAX_VALUE : x).compareTo(Long.valueOf(y < 0 ? Long.MAX_VALUE : y));
			}
		});
		SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
		clock.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
		long now = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = (Object[]) rows.get(i);
			long t = ((Long) row[0]).longValue();
			String remark = (String) row[1];
			String line;
			if (t >= 0) {
				line = clock.format(new Date(t)) + " (" + Math.max(0, (t - now) / 60000) + " min)" + (remark.isEmpty() ? "" : " " + remark);
			} else if (bReturnExceptTime && !remark.isEmpty()) {
				line = remark;
			} else {
				continue;
			}
			if (sb.length() > 0) sb.append("<br>");
			sb.append(line);
		}
		return sb.toString();
	}

	// MTR bus schedule of a route (getSchedule: busStop[] with bus[] of arrival times and positions), null on failure
	private static JSONObject mtrSchedule(String routeName) {
		try {
			JSONObject body = new JSONObject();
			body.put("language", language.equals("en") ? "en" : "zh");
			body.put("routeName", routeName);
			HashMap headers = new HashMap();
			headers.put("Content-Type", "application/json");
			String text = new CtbNwfbIdMapBuilder().request(ServerConfig.getUrlPrefix(1) + api + "v1/transport/mtr/bus/getSchedule",
					"post", body.toString(), headers, 2);
			return (text == null) ? null : new JSONObject(text);
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * MTR bus positions of a route into busLocations; each bus once, at the stop it reaches first.
	 * @param stopFilter a stop ("K12-U010" or its stop id) or "ALL"
	 * @param busFilter a bus id or "ALL"
	 * @param bIncludeScheduled also the buses only scheduled (their position is not live)
	 */
	public void fillBusLocation(String routeId, String stopFilter, String busFilter, boolean bIncludeScheduled, ArrayList busLocations) {
		if (busLocations == null || !"MTR".equals(company(routeId))) return;
		JSONObject schedule = mtrSchedule(routeNumber(routeId, null));
		JSONArray busStops = (schedule == null) ? null : schedule.optJSONArray("busStop");
		if (busStops == null) return;
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		HashMap nearest = new HashMap(); // bus id -> Object[]{Long seconds, JSONObject bus, String stop code}
		for (int i = 0; i < busStops.length(); i++) {
			JSONObject busStop = busStops.optJSONObject(i);
			String code = (busStop == null) ? "" : busStop.optString("busStopId");
			if (stopFilter != null && !stopFilter.equals("ALL") && !code.equals(stopFilter) && !stopFilter.startsWith("hkm" + code)) continue;
			JSONArray buses = busStop.optJSONArray("bus");
			for (int j = 0; buses != null && j < buses.length(); j++) {
				JSONObject bus = buses.optJSONObject(j);
				String id = (bus == null) ? "" : bus.optString("busId");
				if (id.isEmpty() || (busFilter != null && !busFilter.equals("ALL") && !busFilter.equals(id))) continue;
				if (!bIncludeScheduled && bus.optString("isScheduled").equals("1")) continue;
				long seconds;
				try {
					seconds = Long.parseLong(bus.optString("arrivalTimeInSecond", bus.optString("departureTimeInSecond", "")));
				} catch (Exception ex) {
					continue;
				}
				Object[] known = (Object[]) nearest.get(id);
				if (known == null || ((Long) known[0]).longValue() > seconds) nearest.put(id, new Object[] { Long.valueOf(seconds), bus, code });
			}
		}
		for (Iterator it = nearest.keySet().iterator(); it.hasNext();) {
			String id = (String) it.next();
			Object[] found = (Object[]) nearest.get(id);
			JSONObject location = ((JSONObject) found[1]).optJSONObject("busLocation");
			double lat = (location == null) ? 0 : location.optDouble("latitude", 0);
			double lon = (location == null) ? 0 : location.optDouble("longitude", 0);
			if (lat == 0 || lon == 0) continue;
			StopInfo stop = null;
			for (int i = 0; stops != null && i < stops.size() && stop == null; i++) {
				if (((StopInfo) stops.get(i)).stopLocationId.split("@@")[0].equals("hkm" + found[2])) stop = (StopInfo) stops.get(i);
			}
			// without the stop in the DB: stop ids "K12-U010" / "K12-D010" give the direction
			int direction = (stop != null) ? Integer.parseInt(stop.goBack) : (((String) found[2]).contains("-D") ? 1 : 0);
			BusLocationInfo bus = new BusLocationInfo(id, lat, lon, direction, (stop != null) ? stop.stopId : "", "");
			bus.routeId = routeId;
			bus.stopInfo = stop;
			busLocations.add(bus);
		}
	}

	/**
	 * DB builder: adds the KMB/LWB routes (service type 1), their stops and stop locations from KMB's open data to the
	 * Transport Department data ({"result": [...]} objects as BusDataPreparer3 builds them), leaving what is there.
	 */
	public void mergeBusData(JSONObject routes, JSONObject routeStops, JSONObject stops) {
		try {
			JSONArray kmbRoutes = kmbData("route/");
			JSONArray kmbRouteStops = kmbData("route-stop/");
			JSONArray kmbStops = kmbData("stop/");
			if (kmbRoutes == null || kmbRouteStops == null || kmbStops == null) return;
			JSONArray routeList = result(routes);
			JSONArray stopList = result(routeStops);
			JSONArray locationList = result(stops);
			HashSet knownIds = new HashSet();
			for (int i = 0; i < routeList.length(); i++) {
				knownIds.add(routeList.getJSONObject(i).optString("routeId"));
			}
			HashSet knownStops = new HashSet();
			for (int i = 0; i < locationList.length(); i++) {
				knownStops.add(locationList.getJSONObject(i).optString("id"));
			}
			HashMap stopById = new HashMap();
			for (int i = 0; i < kmbStops.length(); i++) {
				stopById.put(kmbStops.getJSONObject(i).optString("stop"), kmbStops.getJSONObject(i));
			}
			HashMap bounds = new HashMap(); // route number -> JSONObject[]{outbound, inbound}
			for (int i = 0; i < kmbRoutes.length(); i++) {
				JSONObject r = kmbRoutes.getJSONObject(i);
				String name = r.optString("route");
				if (!r.optString("service_type").equals("1") || name.isEmpty() || knownIds.contains("KMB" + name)) continue;
				JSONObject[] pair = (JSONObject[]) bounds.get(name);
				if (pair == null) {
					pair = new JSONObject[2];
					bounds.put(name, pair);
				}
				pair[r.optString("bound").equals("I") ? 1 : 0] = r;
			}
			ArrayList names = new ArrayList(bounds.keySet());
			Collections.sort(names, new TextOrderComparator(this));
			for (int i = 0; i < names.size(); i++) {
				String name = (String) names.get(i);
				JSONObject[] pair = (JSONObject[]) bounds.get(name);
				JSONObject r = (pair[0] != null) ? pair[0] : pair[1];
				JSONObject route = new JSONObject();
				route.put("destination", r.optString("dest_tc").replace(",", ""));
				route.put("departure", r.optString("orig_tc").replace(",", ""));
				route.put("name", name + "##九巴");
				route.put("routeId", "KMB" + name);
				route.put("destinationen", r.optString("dest_en").replace(",", ""));
				route.put("departureen", r.optString("orig_en").replace(",", ""));
				route.put("english", name + "##KMB");
				routeList.put(route);
			}
			for (int i = 0; i < kmbRouteStops.length(); i++) {
				JSONObject rs = kmbRouteStops.getJSONObject(i);
				String name = rs.optString("route");
				JSONObject s = (JSONObject) stopById.get(rs.optString("stop"));
				if (!rs.optString("service_type").equals("1") || !bounds.containsKey(name) || s == null) continue;
				String goBack = rs.optString("bound").equals("I") ? "1" : "0";
				String stopId = rs.optString("stop");
				JSONObject row = new JSONObject();
				row.put("routeId", "KMB" + name);
				row.put("goBack", goBack);
				row.put("stationNameZh", s.optString("name_tc").replace(",", ""));
				row.put("stationEn", s.optString("name_en").replace(",", ""));
				row.put("seqNo", rs.optString("seq"));
				row.put("latitude", s.optString("lat"));
				row.put("longitude", s.optString("long"));
				row.put("stationId", stopId + "_" + goBack);
				row.put("stopLocationId", stopId);
				stopList.put(row);
				if (knownStops.add(stopId)) {
					JSONObject loc = new JSONObject();
					loc.put("id", stopId);
					loc.put("name", s.optString("name_tc").replace(",", ""));
					loc.put("english", s.optString("name_en").replace(",", ""));
					loc.put("lat", s.optString("lat"));
					loc.put("lon", s.optString("long"));
					locationList.put(loc);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// the "result" array of a builder object, added when missing
	private static JSONArray result(JSONObject o) throws Exception {
		JSONArray a = o.optJSONArray("result");
		if (a == null) {
			a = new JSONArray();
			o.put("result", a);
		}
		return a;
	}

	private static JSONArray kmbData(String path) {
		try {
			String text = new CtbNwfbIdMapBuilder().request(ServerConfig.getUrlPrefix(1) + kmbApi + path, "get", null, null, 3);
			return (text == null) ? null : new JSONObject(text).getJSONArray("data");
		} catch (Exception ex) {
		}
		return null;
	}
}
