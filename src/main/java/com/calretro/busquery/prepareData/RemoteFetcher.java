package com.calretro.busquery.prepareData;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ApiConfig;

/**
 * Client of the MOTC transport API (TDX): the default arrival-time source of the
 * Taiwan cities (fetchRemote), metro live boards (fetchMrt) and plain MOTC requests
 * (fetch, fetchRemoteText) with the API key of KeyManager.
 * Also holds the parser of the MOTC arrival-time format shared by HttpRequestClient
 * and BusDataSettings (insertEstimates), as DownloadEstimateTime.parseEstimateTimes reads it.
 */
public class RemoteFetcher {

	public static String interCityCode = "";      // city code of the MOTC InterCity data ("int"), "" = off
	public static boolean retryEnabled = true;     // honour the number of tries asked for
	public static boolean singleRoute = true;      // one MOTC request for all routes of a group, else one per route
	public static boolean useSecondaryHost = false; // when MOTC fails, ask it through the app's host
	public static boolean verbose = false;
	private static HashSet interCityCities = new HashSet();

	public boolean debug = false;
	public String url = "";
	public String outStr = "";

	private static final String ESTIMATE_FIELDS = "RouteID,SubRouteID,StopID,Direction,EstimateTime,StopStatus,UpdateTime,NextBusTime,PlateNumb,StopSequence";

	// cities whose routes are looked up in the InterCity data when their City data has none
	public static void setCityList(String cities) {
		interCityCities = MotcClientConfig.cityList(cities);
	}

	public String fetch(String urlStr, String filterField, int nTry) {
		url = urlStr;
		outStr = fetchRemoteText(urlStr, filterField, retryEnabled ? nTry : 1);
		if (debug) System.out.println("[RemoteFetcher] " + urlStr + " -> " + (outStr == null ? "failed" : outStr.length() + " chars"));
		return outStr;
	}

	// GET of a MOTC URL; filterField: fields to $select ("" = all). null on failure.
	public static String fetchRemoteText(String urlStr, String filterField, int nTry) {
		String fullUrl = urlStr;
		if (filterField != null && !filterField.isEmpty())
			fullUrl += (fullUrl.contains("?") ? "&" : "?") + "$select=" + filterField;
		HashMap headers = new HashMap();
		headers.put("Accept", "application/json");
		String key = KeyManager.nextKey();
		if (key != null && !key.isEmpty()) headers.put("Authorization", "Bearer " + key);
		String text = new HttpRequestClient().request(fullUrl, null, "GET", headers, MotcClientConfig.useStreaming,
				5000, TimeoutConfig.readTimeout(10000), (nTry < 1) ? 1 : nTry);
		if (verbose) System.out.println("[MOTC] " + fullUrl + " -> " + (text == null ? "failed" : text));
		return text;
	}

	// arrival times of routeId ("kee03590" or ids of one city joined by "@") from MOTC
	public boolean fetchRemote(String routeId, String outputFile, HashMap queue, Object lock, int nTry) {
		String[] ids = routeId.split("@");
		if (ids[0].length() < 3) return false;
		String cityCode = ids[0].substring(0, 3);
		int tries = retryEnabled ? nTry : 1;
		ArrayList groups = new ArrayList();
		if (singleRoute) {
			groups.add(ids);
		} else {
			for (int i = 0; i < ids.length; i++) groups.add(new String[] { ids[i] });
		}
		boolean bOk = true;
		for (Iterator it = groups.iterator(); it.hasNext();) {
			String[] group = (String[]) it.next();
			String motcUrl = motcEstimateUrl(cityCode, group, false, null);
			if (motcUrl == null) {
				bOk = false;
				continue;
			}
			String text = fetchRemoteText(motcUrl, "", tries);
			if (text == null && useSecondaryHost) text = fetchViaHost(motcUrl, 1);
			url = motcUrl;
			outStr = text;
			if (debug) System.out.println("[RemoteFetcher] " + motcUrl + " (" + outputFile + ") -> " + (text == null ? "failed" : text.length() + " chars"));
			int n = insertEstimates(cityCode, group, text, true, true, null);
			if (n == 0 && interCityCities.contains(cityCode) && !interCityCode.isEmpty() && !cityCode.equals(interCityCode)) {
				String interCityUrl = motcEstimateUrl(cityCode, group, true, null);
				String interCityText = (interCityUrl == null) ? null : fetchRemoteText(interCityUrl, "", tries);
				if (insertEstimates(cityCode, group, interCityText, true, true, null) > 0) {
					url = interCityUrl;
					outStr = interCityText;
				}
			}
			if (n < 0) {
				bOk = false;
				continue;
			}
			setDownloadStatus(queue, lock, group);
		}
		return bOk;
	}

	// MOTC metro live board of the metro route routeId (kmr, klr, ...)
	public boolean fetchMrt(String routeId, String outputFile, HashMap queue, Object lock, int nTry) {
		try {
			String operator = CityCodeResolver.getCityCode(routeId.substring(0, 3));
			if (operator.isEmpty()) return false;
			url = ApiConfig.getMotcRoot() + "/Rail/Metro/LiveBoard/" + operator + "?$top=100000&$format=JSON";
			outStr = fetchRemoteText(url, "", retryEnabled ? nTry : 1);
			if (debug) System.out.println("[RemoteFetcher] " + url + " (" + outputFile + ") -> " + (outStr == null ? "failed" : outStr.length() + " chars"));
			if (outStr == null) return false;
			JSONArray rows = new JSONArray(outStr.trim());
			// goBack -> (station id -> StopInfo) of the route
			HashMap stations = new HashMap();
			ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			if (stopInfoList != null) {
				for (Iterator it = stopInfoList.iterator(); it.hasNext();) {
					StopInfo stopInfo = (StopInfo) it.next();
					HashMap map = (HashMap) stations.get(stopInfo.goBack);
					if (map == null) {
						map = new HashMap();
						stations.put(stopInfo.goBack, map);
					}
					map.put(stopInfo.stopId.substring(3).split("_")[0], stopInfo);
				}
			}
			// stopId -> nearest train in seconds, stopId -> update time
			HashMap best = new HashMap();
			HashMap updated = new HashMap();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.optJSONObject(i);
				if (row == null) continue;
				String station = row.optString("StationID", "");
				String destination = row.optString("DestinationStationID", row.optString("DestinationStaionID", ""));
				int minutes = row.optInt("EstimateTime", -1);
				for (Iterator it = stations.values().iterator(); it.hasNext();) {
					HashMap map = (HashMap) it.next();
					StopInfo from = (StopInfo) map.get(station);
					StopInfo to = (StopInfo) map.get(destination);
					if (from == null || to == null || to.sequenceNo <= from.sequenceNo) continue;
					int seconds = (minutes < 0) ? -1 : minutes * 60;
					Integer old = (Integer) best.get(from.stopId);
					if (old == null || (seconds >= 0 && (old.intValue() < 0 || seconds < old.intValue()))) {
						best.put(from.stopId, seconds);
						updated.put(from.stopId, timeOfDay(row.optString("UpdateTime", "")));
					}
				}
			}
			if (!best.isEmpty()) EstimateTimeInfo.clear(routeId);
			for (Iterator it = best.keySet().iterator(); it.hasNext();) {
				String stopId = (String) it.next();
				EstimateTimeInfo.insertEstimateTime(routeId, stopId, "", (String) updated.get(stopId), "",
						((Integer) best.get(stopId)).intValue(), null);
			}
			setDownloadStatus(queue, lock, new String[] { routeId });
			return true;
		} catch (Exception exc) {
			if (debug) exc.printStackTrace();
		}
		return false;
	}

	// ---- shared by HttpRequestClient and BusDataSettings ----

	// MOTC arrival-time URL for routes of one city; stops: StopIDs joined by "," or null
	static String motcEstimateUrl(String cityCode, String[] routeIds, boolean bInterCity, String stops) {
		String city = CityCodeResolver.resolveCityCode(bInterCity ? interCityCode : cityCode);
		if (city.isEmpty()) return null;
		String path = (city.equals("InterCity") || city.equals("TaiwanTrip"))
				? "/Bus/EstimatedTimeOfArrival/" + city
				: "/Bus/EstimatedTimeOfArrival/City/" + city;
		StringBuffer filter = new StringBuffer();
		HashSet seen = new HashSet();
		for (int i = 0; i < routeIds.length; i++) {
			String motcId = motcRouteId(routeIds[i]);
			if (!seen.add(motcId)) continue;
			if (filter.length() > 0) filter.append(" or ");
			filter.append("RouteID eq '" + motcId + "'");
		}
		if (stops != null) {
			String[] stopArray = stops.split(",");
			StringBuffer stopFilter = new StringBuffer();
			for (int i = 0; i < stopArray.length; i++) {
				if (stopFilter.length() > 0) stopFilter.append(" or ");
				stopFilter.append("StopID eq '" + stopArray[i] + "'");
			}
			filter.insert(0, "(").append(") and (").append(stopFilter).append(")");
		}
		try {
			return ApiConfig.getMotcRoot() + path + "?$filter=" + URLEncoder.encode(filter.toString(), "UTF-8")
					+ "&$top=100000&$format=JSON&$select=" + ESTIMATE_FIELDS;
		} catch (Exception exc) {
			return null;
		}
	}

	// MOTC RouteID of a route id: without the city prefix and, for sub-route cities, the sub-route digits
	static String motcRouteId(String routeId) {
		String id = routeId.split("&")[0];
		String cityCode = id.substring(0, 3);
		id = id.substring(3);
		int nLen = BusDataPreparer2.classifyRouteType(cityCode);
		if (nLen != -1 && id.length() > nLen - 4) id = id.substring(0, id.length() - (nLen - 4));
		return id;
	}

	// a request through the app host's relay (getHKData.pl?url=...)
	static String fetchViaHost(String urlStr, int nTry) {
		try {
			return GtfsLoader.getHkDataDefault(urlStr, "GET", null, null, (nTry < 1) ? 1 : nTry);
		} catch (Exception exc) {
			return null;
		}
	}

	static void setDownloadStatus(HashMap queue, Object lock, String[] routeIds) {
		if (queue == null) return;
		synchronized (lock == null ? queue : lock) {
			for (int i = 0; i < routeIds.length; i++) {
				if (queue.get(routeIds[i]) != null) queue.put(routeIds[i], 1);
			}
		}
	}

	// route key (city + RouteID, or city + SubRouteID prefix for sub-route cities) of a MOTC row
	static String routeKey(String cityCode, JSONObject row) {
		int nLen = BusDataPreparer2.classifyRouteType(cityCode);
		if (nLen != -1) {
			String subRouteId = row.optString("SubRouteID", "");
			if (subRouteId.isEmpty()) return null;
			if (subRouteId.length() > nLen) subRouteId = subRouteId.substring(0, nLen);
			return cityCode + subRouteId;
		}
		String id = row.optString("RouteID", "");
		return id.isEmpty() ? null : cityCode + id;
	}

	// stop key of a MOTC row, as StopInfo.stopId: city + StopID + "_" + Direction [+ "_" + StopSequence]
	static String stopKey(String cityCode, JSONObject row) {
		String key = row.optString("StopID", "") + "_" + row.optString("Direction", "0");
		if (cityCode.equals("ntp") || cityCode.equals("ksn") || cityCode.equals("kin"))
			key = key + "_" + row.optString("StopSequence", "");
		return cityCode + key;
	}

	static int insertEstimates(String cityCode, String[] routeIds, String text, boolean bDateComparison, boolean bClear, String[] departureText) {
		if (text == null) return -1;
		JSONArray rows;
		try {
			rows = new JSONArray(text.trim());
		} catch (Exception exc) {
			return -1;
		}
		return insertEstimates(cityCode, routeIds, rows, bDateComparison, bClear, departureText);
	}

	/**
	 * Stores MOTC arrival-time rows in EstimateTimeInfo, as DownloadEstimateTime.parseEstimateTimes:
	 * EstimateTime in seconds, else -StopStatus (1..4) or -1. Only rows of routeIds (null = all).
	 * bDateComparison: a route whose newest UpdateTime is more than 300 s off the clock, or older
	 * than the one stored, is left as it is. bClear: the route's old times are cleared first.
	 * departureText {dynamic, notDeparted}: extra text of rows with StopStatus 1, or null.
	 * Returns the number of rows stored.
	 */
	static int insertEstimates(String cityCode, String[] routeIds, JSONArray rows, boolean bDateComparison, boolean bClear, String[] departureText) {
		HashSet wanted = new HashSet();
		if (routeIds != null) {
			for (int i = 0; i < routeIds.length; i++) wanted.add(routeIds[i].split("&")[0]);
		}
		HashMap newest = new HashMap();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			String routeKey = (row == null) ? null : routeKey(cityCode, row);
			if (routeKey == null || (!wanted.isEmpty() && !wanted.contains(routeKey))) continue;
			String updateTime = row.optString("UpdateTime", "");
			String old = (String) newest.get(routeKey);
			if (old == null || updateTime.compareTo(old) > 0) newest.put(routeKey, updateTime);
		}
		HashSet stale = new HashSet();
		for (Iterator it = newest.keySet().iterator(); it.hasNext();) {
			String routeKey = (String) it.next();
			String updateTime = (String) newest.get(routeKey);
			if (updateTime.isEmpty()) continue;
			if (bDateComparison && isStale(routeKey, updateTime)) stale.add(routeKey);
			else EstimateTimeInfo.setRouteUpdateTime(routeKey, updateTime);
		}
		HashSet touched = new HashSet();
		int n = 0;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			String routeKey = (row == null) ? null : routeKey(cityCode, row);
			if (routeKey == null || !newest.containsKey(routeKey) || stale.contains(routeKey)) continue;
			if (touched.add(routeKey) && bClear) EstimateTimeInfo.clear(routeKey);
			String updateTime = row.optString("UpdateTime", "");
			String nextBusTime = row.optString("NextBusTime", "");
			int estimate = estimateOf(row);
			if (estimate > 0 && MotcClientConfig.autoCountDownCities.contains(cityCode)) {
				long time = parseTime(updateTime);
				if (time > 0) estimate = Math.max(0, estimate - (int) ((System.currentTimeMillis() - time) / 1000));
			}
			String extra = null;
			if (departureText != null && row.optInt("StopStatus", 0) == 1)
				extra = nextBusTime.isEmpty() ? departureText[1] : departureText[0];
			EstimateTimeInfo.insertEstimateTime(routeKey, stopKey(cityCode, row), row.optString("PlateNumb", ""),
					timeOfDay(updateTime), timeOfDay(nextBusTime), estimate, extra);
			n++;
		}
		for (Iterator it = touched.iterator(); it.hasNext();) EstimateTimeInfo.clearPlateNum((String) it.next());
		return n;
	}

	private static int estimateOf(JSONObject row) {
		String estimate = row.optString("EstimateTime", "");
		try {
			if (!estimate.isEmpty()) return (int) Double.parseDouble(estimate);
		} catch (Exception exc) {
		}
		String status = row.optString("StopStatus", "");
		try {
			int stopStatus = -Integer.parseInt(status);
			if (stopStatus <= -1 && stopStatus >= -4) return stopStatus;
		} catch (Exception exc) {
		}
		return -1;
	}

	private static boolean isStale(String routeKey, String updateTime) {
		long time = parseTime(updateTime);
		if (time > 0 && Math.abs(System.currentTimeMillis() - time) > 300 * 1000L) return true;
		String last = EstimateTimeInfo.getRouteUpdateTime(routeKey);
		return last != null && updateTime.compareTo(last) < 0;
	}

	// "yyyy-MM-ddTHH:mm:ss[.fff][+08:00|Z]" -> ms, -1 if unreadable
	private static long parseTime(String iso) {
		try {
			if (iso.length() < 19) return -1;
			String zone = iso.substring(19).replaceFirst("^\\.\\d+", "");
			if (zone.equals("Z")) zone = "+00:00";
			if (zone.matches("[+-]\\d\\d:\\d\\d")) {
				return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(iso.substring(0, 19) + zone).getTime();
			}
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(iso.substring(0, 19)).getTime();
		} catch (Exception exc) {
			return -1;
		}
	}

	private static String timeOfDay(String iso) {
		return (iso != null && iso.length() >= 16) ? iso.substring(11, 16) : "";
	}
}
