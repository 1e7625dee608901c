package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Arrival times of one vehicle at the later stops of its trip (Edinburgh, London, Toronto; GTFS cities through
 * GtfsDataLoader), the city groups that have them, and the parts of the host's request URLs.
 */
public class ArrivalTimeDownloader {
	static String sgLanguage = "Zh_tw";
	// cities whose vehicles' trip times come from the city's own API (see TripTimeCalculator)
	private static final String tripTimeCities = ",ttc,edb,lon,nyc,cta,";
	// the mark of one arrival row in a stop's platform text: "<!--@clock@minutes@vehicle@-->"
	private static final Pattern rowMark = Pattern.compile("<!--@(.*?)@-->");

	public static boolean isLOSGroupCity(String routeId) {
		return DownloadEstimateTime.isLOSGroupCity(routeId);
	}

	public static boolean isNYCGroupCity(String routeId) {
		return DownloadEstimateTime.isNYCGroupCity(routeId);
	}

	/**
	 * @param id a city code, a route id, or a text starting with a route id
	 */
	public static boolean isSupportTripTravelTime(String id) {
		if (id == null || id.length() < 3) return false;
		return tripTimeCities.contains("," + id.substring(0, 3) + ",") || isSupportGTFSRTTripTravelTime(id);
	}

	// GTFS cities whose trip updates give every later stop of a trip
	public static boolean isSupportGTFSRTTripTravelTime(String routeId) {
		return routeId != null && DownloadEstimateTime.isSupportedGFTSCity(routeId) && GtfsDataLoader.fillsAllStops(routeId);
	}

	// language of the texts made here ("En..." English, else Chinese)
	public static void setSGLanguage(String lang) {
		if (lang != null && !lang.isEmpty()) sgLanguage = lang;
	}

	/**
	 * The arrivals shown at a stop, in their order (the marked rows of its platform text): "clock@vehicle or trip"
	 */
	public static ArrayList<String> getGTFSArrivalTimeList(StopInfo stop) {
		ArrayList<String> list = new ArrayList<String>();
		if (stop == null || stop.platform == null) return list;
		Matcher m = rowMark.matcher(stop.platform);
		while (m.find()) {
			String[] v = m.group(1).split("@", -1);
			if (v.length < 3) continue;
			String label = v[2];
			if (label.isEmpty() || label.equals("-")) {
				label = (sgLanguage.toLowerCase().startsWith("en") ? "Trip " : "第") + (list.size() + 1)
						+ (sgLanguage.toLowerCase().startsWith("en") ? "" : "班");
			}
			list.add(v[0] + "@" + label);
		}
		return list;
	}

	// "&tk=..." token of the host's requests
	public static String getTK() {
		return GtfsLoader.getSessionToken();
	}

	// the path part of the host's request URLs before "zz*<name>" (the key letter is not used)
	public static String getValue1(String key) {
		return GtfsLoader.getServicePath();
	}

	// the suffix of the host's request URLs after "zz*<name>" (the key letter is not used)
	public static String getValue2(String key) {
		return GtfsLoader.getServiceSuffix();
	}

	/**
	 * Edinburgh: seconds until the vehicle reaches each stop of the route, from the live departures of the stops.
	 * @param routeAndVehicle "routeId@vehicleId"
	 * @param out filled with stopId -> seconds
	 * @param targetStops the stops to ask (StopInfo or stop ids); null or empty: every stop of the route
	 */
	public static void downloadEDBRouteVehicle(String routeAndVehicle, HashMap<String, Integer> out, ArrayList targetStops) {
		if (routeAndVehicle == null || out == null) return;
		int at = routeAndVehicle.lastIndexOf('@');
		if (at <= 3) return;
		final String routeId = routeAndVehicle.substring(0, at);
		final String vehicle = routeAndVehicle.substring(at + 1);
		final RouteInfo route = ReadBusInfoDB.getRouteInfo(routeId);
		ArrayList stops = (targetStops != null && !targetStops.isEmpty()) ? targetStops : ReadStopInfo.getStopInfoByRouteId(routeId);
		if (route == null || stops == null || vehicle.isEmpty()) return;
		ExecutorService pool = Executors.newFixedThreadPool(8);
		ArrayList stopIds = new ArrayList();
		ArrayList futures = new ArrayList();
		for (int i = 0; i < stops.size(); i++) {
			Object o = stops.get(i);
			String stopId = (o instanceof StopInfo) ? ((StopInfo) o).stopId : o.toString();
			if (stopId.length() <= 3) continue;
			final String code = stopId.substring(3).split("_")[0];
			stopIds.add(stopId);
			futures.add(pool.submit(new Callable() {
				public Object call() {
					return edinburghSeconds(code, route.name, vehicle);
				}
			}));
		}
		for (int i = 0; i < futures.size(); i++) {
			try {
				Integer seconds = (Integer) ((Future) futures.get(i)).get();
				if (seconds != null) out.put((String) stopIds.get(i), seconds);
			} catch (Exception ex) {
			}
		}
		pool.shutdown();
	}

	// seconds until the vehicle of the line leaves the stop (Edinburgh live departures), null when not listed
	private static Integer edinburghSeconds(String stopCode, String lineName, String vehicle) {
		try {
			String text = new CtbNwfbIdMapBuilder().request(ServerConfig.getBaseUrl(1) + "tfe-opendata.com/api/v1/live_bus_times/" + stopCode,
					"get", null, null, 1);
			if (text == null) return null;
			JSONArray services = new JSONArray(text);
			BusDataLoader loader = new BusDataLoader();
			Integer best = null;
			for (int i = 0; i < services.length(); i++) {
				JSONObject service = services.getJSONObject(i);
				if (!lineName.equals(service.optString("routeName"))) continue;
				JSONArray departures = service.optJSONArray("departures");
				for (int j = 0; departures != null && j < departures.length(); j++) {
					JSONObject dep = departures.getJSONObject(j);
					if (!vehicle.equals(dep.opt("vehicleId") == null ? "" : dep.get("vehicleId").toString())) continue;
					int seconds = loader.secondsUntil(dep.getString("departureTime"));
					if (seconds >= 0 && (best == null || seconds < best.intValue())) best = Integer.valueOf(seconds);
				}
			}
			return best;
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * London: seconds until the bus (registration plateNum) reaches the stops of the route, from TfL's vehicle arrivals.
	 * @param stopOrder null, or filled with the stop ids in the order the bus reaches them
	 */
	public static HashMap<String, Integer> downloadLonStopArrivalTime(String routeId, String plateNum, ArrayList stopOrder) {
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		try {
			RouteInfo route = ReadBusInfoDB.getRouteInfo(routeId);
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			if (plateNum == null || plateNum.isEmpty() || stops == null) return result;
			String text = new CtbNwfbIdMapBuilder().request(ServerConfig.getBaseUrl(1) + "api.tfl.gov.uk/Vehicle/"
					+ URLEncoder.encode(plateNum, "UTF-8") + "/Arrivals", "get", null, null, 2);
			if (text == null) return result;
			JSONArray predictions = new JSONArray(text);
			ArrayList rows = new ArrayList();
			for (int i = 0; i < predictions.length(); i++) {
				rows.add(predictions.getJSONObject(i));
			}
			Collections.sort(rows, new Comparator() {
				public int compare(Object a, Object b) {
					return ((JSONObject) a).optInt("timeToStation") - ((JSONObject) b).optInt("timeToStation");
				}
			});
			for (int i = 0; i < rows.size(); i++) {
				JSONObject p = (JSONObject) rows.get(i);
				if (route != null && !route.name.equalsIgnoreCase(p.optString("lineName", route.name))) continue;
				int seconds = p.optInt("timeToStation", -1);
				String naptan = p.optString("naptanId", "");
				String goBack = p.optString("direction", "").equals("inbound") ? "1" : "0";
				StopInfo stop = londonStop(stops, naptan, goBack);
				if (stop == null) stop = londonStop(stops, naptan, null);
				if (stop == null || seconds < 0 || result.containsKey(stop.stopId)) continue;
				result.put(stop.stopId, Integer.valueOf(seconds));
				if (stopOrder != null) stopOrder.add(stop.stopId);
			}
		} catch (Exception ex) {
		}
		return result;
	}

	// the route stop whose location is the NaPTAN stop, directly or through the DB's id map
	private static StopInfo londonStop(ArrayList stops, String naptan, String goBack) {
		for (int i = 0; i < stops.size(); i++) {
			StopInfo s = (StopInfo) stops.get(i);
			String loc = s.stopLocationId.split("@@")[0];
			if (loc.length() <= 3 || (goBack != null && !s.goBack.equals(goBack))) continue;
			String code = loc.substring(3);
			if (code.equals(naptan) || naptan.equals(ReadBusInfoDB.londonLaptIdStopId.get(code))
					|| naptan.equals(ReadBusInfoDB.londonStopIdLaptId.get(code))) return s;
		}
		return null;
	}

	/**
	 * Toronto: seconds until the vehicle reaches the stops of the route, from the NextBus predictions of those stops.
	 * @param out filled with stopId -> seconds (a new map when null), and returned
	 * @param targetStops the stops to ask (StopInfo or stop ids); null or empty: every stop of the route
	 */
	public static HashMap<String, Integer> getTTCVehicleTripArrivalTime(String routeId, String vehicle, HashMap<String, Integer> out, ArrayList targetStops) {
		HashMap<String, Integer> result = (out != null) ? out : new HashMap<String, Integer>();
		try {
			ArrayList stops = (targetStops != null && !targetStops.isEmpty()) ? targetStops : ReadStopInfo.getStopInfoByRouteId(routeId);
			if (vehicle == null || vehicle.isEmpty() || stops == null || routeId.length() <= 3) return result;
			String routeTag = routeId.substring(3);
			HashMap stopIdsByTag = new HashMap(); // NextBus stop tag -> stop ids of the route
			for (int i = 0; i < stops.size(); i++) {
				Object o = stops.get(i);
				String stopId = (o instanceof StopInfo) ? ((StopInfo) o).stopId : o.toString();
				String loc = (o instanceof StopInfo) ? ((StopInfo) o).stopLocationId.split("@@")[0] : stopId.split("_")[0];
				if (loc.length() <= 3) continue;
				ArrayList ids = (ArrayList) stopIdsByTag.get(loc.substring(3));
				if (ids == null) {
					ids = new ArrayList();
					stopIdsByTag.put(loc.substring(3), ids);
				}
				ids.add(stopId);
			}
			ArrayList tags = new ArrayList(stopIdsByTag.keySet());
			for (int from = 0; from < tags.size(); from += 100) {
				StringBuilder url = new StringBuilder(ServerConfig.getBaseUrl(1)
						+ "webservices.umoiq.com/service/publicJSONFeed?command=predictionsForMultiStops&a=ttc");
				for (int i = from; i < tags.size() && i < from + 100; i++) {
					url.append("&stops=").append(URLEncoder.encode(routeTag + "|" + tags.get(i), "UTF-8"));
				}
				String text = new CtbNwfbIdMapBuilder().request(url.toString(), "get", null, null, 2);
				if (text == null) continue;
				JSONArray predictions = list(new JSONObject(text).opt("predictions"));
				for (int i = 0; i < predictions.length(); i++) {
					JSONObject p = predictions.getJSONObject(i);
					ArrayList ids = (ArrayList) stopIdsByTag.get(p.optString("stopTag"));
					JSONArray directions = list(p.opt("direction"));
					for (int j = 0; ids != null && j < directions.length(); j++) {
						JSONArray rows = list(directions.getJSONObject(j).opt("prediction"));
						for (int k = 0; k < rows.length(); k++) {
							JSONObject row = rows.getJSONObject(k);
							if (!vehicle.equals(row.optString("vehicle"))) continue;
							int seconds = Integer.parseInt(row.optString("seconds", "-1"));
							// dirTag "505_1_505": the direction after the route tag
							String[] dirTag = row.optString("dirTag", "").split("_");
							String goBack = (dirTag.length > 1) ? dirTag[1] : null;
							for (int n = 0; n < ids.size() && seconds >= 0; n++) {
								String stopId = (String) ids.get(n);
								String[] parts = stopId.split("_");
								if (goBack != null && ids.size() > 1 && parts.length > 1 && !parts[1].equals(goBack)) continue;
								Integer known = result.get(stopId);
								if (known == null || known.intValue() > seconds) result.put(stopId, Integer.valueOf(seconds));
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}

	// a NextBus JSON value that is one object or an array of them, as an array
	private static JSONArray list(Object v) {
		if (v instanceof JSONArray) return (JSONArray) v;
		JSONArray a = new JSONArray();
		if (v instanceof JSONObject) a.put(v);
		return a;
	}
}
