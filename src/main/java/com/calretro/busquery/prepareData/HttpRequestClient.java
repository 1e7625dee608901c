package com.calretro.busquery.prepareData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

/**
 * Arrival times from the Taiwan city websites (the download-source settings of
 * DownloadEstimateTime other than 0 = MOTC and 2x = app host), plus a plain HTTP client (request).
 *
 * Every fetch variant asks the website of the route's city,
 *   <scheme><site host>/api/eta/<variant>?routeid=<site route ids>[&direction=0|1][&stopid=<ids>][&mode=|&source=]
 * whose answer is a JSON array of MOTC arrival-time rows (RouteID/SubRouteID, StopID, Direction,
 * EstimateTime, StopStatus, UpdateTime, NextBusTime, PlateNumb, StopSequence); the rows go to
 * EstimateTimeInfo and the routes are marked downloaded in the caller's queue. A variant returns
 * false when the website gave no usable answer, so that the caller can fall back to MOTC.
 * Site hosts: ebus.gov.taipei (tpe, ntp), citybus.taichung.gov.tw, ibus.tbkc.gov.tw, 2384.tainan.gov.tw,
 * ebus.tycg.gov.tw, ebus.klcba.gov.tw, ebus.kinmen.gov.tw, ebus.hccg.gov.tw (hsn with useHsn4), else the
 * intercity site www.taiwanbus.tw; a server set by MotcClientConfig.setSVInfo replaces them. A city listed
 * by setHostCities is asked through the app host's relay instead.
 */
public class HttpRequestClient {

	public static boolean debugMode = false;
	public static boolean singleRoute = false;       // one route queued: no batching of routes
	public static boolean singleRetry = true;        // a website request is retried once
	public static boolean useHsn4 = false;           // Hsinchu routes from the Hsinchu city website
	public static boolean useTaoIntercity = false;   // Taoyuan routes from the intercity website
	public static boolean kee5UseEstimateTime = true; // Keelung source 5 in use
	public static int kee5EstimateTimeout = 30000;   // read timeout of Keelung source 5, ms
	public static boolean enableEstimateCache = false;
	public static boolean useTestDb = false;         // the app host answers from its test DB
	public static int maxBatchSize = 100;            // route ids per website request
	public static HashSet failedRoutes = new HashSet();  // failed twice in a row: next call goes to the fallback
	public static HashSet emptyRoutes = new HashSet();   // last answer had no row of the route
	public static HashSet skipRoutes = new HashSet();    // muted routes (fetchMuteRoute)
	public static HashSet retryRoutes = new HashSet();   // failed last time: one more try
	public static HashSet pendingRoutes = new HashSet(); // being downloaded now
	public static HashSet invalidStops = new HashSet();  // stop keys answered but not on the route in the DB
	public static HashSet invalidRoutes = new HashSet(); // unknown to the website (404): always the fallback
	public static HashMap routeCache = new HashMap();    // url -> Object[]{Long timeMs, String answer}
	public static HashMap cachedStops = null;            // routeId -> HashSet of the route's stop ids in the DB
	public static HashMap cachedRoutes = null;           // routeId -> route id on the city website

	private static HashMap hostCities = new HashMap();    // city (or city+"host") -> tries, asked through the app host
	private static HashMap cityOverrides = new HashMap(); // city -> route ids per request
	private static HashSet cachedArrivalCities = new HashSet();
	private static String[] departureText = null;
	private static String intCookie = null;
	private static final Object LOCK = new Object();
	private static final int CACHE_MS = 10000;
	private static final String INTERCITY_SITE = "www.taiwanbus.tw";
	private static final HashSet BOTH_DIRECTIONS = new HashSet(Arrays.asList(new String[] { "0", "1" }));

	private int lastStatus = -1;
	private String lastCookie = null;
	private String lastText = null;

	// ---- fetch variants (called by DownloadEstimateTime.downloadArrivalTimeKernel) ----

	public boolean fetchByDirection(String routeId, String outputFile, HashMap queue, Object lock, boolean bDateComparison,
			String stopId, HashSet directions, HashMap sameBatch) {
		return fetchSite("direction", "", routeId, stopId, oneDirection(directions), sameBatch, queue, lock, bDateComparison, false, true, readTimeout());
	}

	public boolean fetchDirectionTimes(String routeId, String outputFile, HashMap queue, Object lock, boolean bDateComparison,
			String stopId, HashSet directions) {
		return fetchSite("directiontimes", "", routeId, stopId, oneDirection(directions), null, queue, lock, bDateComparison, false, true, readTimeout());
	}

	public boolean fetchDirectionAlt(String routeId, String outputFile, HashMap queue, Object lock, boolean bDateComparison,
			String stopId, HashSet directions, HashMap sameBatch) {
		int timeoutMs = readTimeout();
		if (routeId.startsWith("kee")) {
			if (!kee5UseEstimateTime) return false;
			timeoutMs = kee5EstimateTimeout;
		}
		return fetchSite("direction2", "", routeId, stopId, oneDirection(directions), sameBatch, queue, lock, bDateComparison, false, true, timeoutMs);
	}

	// both directions, one request each
	public boolean fetchSplitRoute(String routeId, String outputFile, HashMap queue, Object lock, boolean bDateComparison,
			boolean bKeepOld, String stopId, HashMap sameBatch) {
		return fetchSite("splitroute", "", routeId, stopId, BOTH_DIRECTIONS, sameBatch, queue, lock, bDateComparison, bKeepOld, true, readTimeout());
	}

	public boolean fetchCityRoute(String routeId, String outputFile, HashMap queue, Object lock, boolean bDateComparison,
			boolean bKeepOld, String stopId, HashMap sameBatch) {
		return fetchSite("cityroute", "", routeId, stopId, null, sameBatch, queue, lock, bDateComparison, bKeepOld, true, readTimeout());
	}

	// keeps every route of the answer, not only the ones asked for
	public boolean fetchNoFilter(String routeId, String outputFile, HashMap queue, Object lock, boolean bDateComparison,
			boolean bKeepOld, String stopId, HashMap sameBatch) {
		return fetchSite("nofilter", "", routeId, stopId, null, sameBatch, queue, lock, bDateComparison, bKeepOld, false, readTimeout());
	}

	public boolean fetchTpeRoute(String routeId, String source, HashMap queue, Object lock, boolean bDateComparison,
			boolean bKeepOld, String stopId, HashMap sameBatch) {
		return fetchSite("tperoute", "&source=" + source, routeId, stopId, null, sameBatch, queue, lock, bDateComparison, bKeepOld, true, readTimeout());
	}

	public boolean fetchFiltered(String routeId, String outputFile, HashMap queue, Object lock, boolean bDateComparison,
			boolean bKeepOld, String stopId, String goBack, HashMap sameBatch) {
		HashSet directions = null;
		if (goBack != null) {
			directions = new HashSet();
			directions.add(goBack);
		}
		return fetchSite("filtered", "", routeId, stopId, directions, sameBatch, queue, lock, bDateComparison, bKeepOld, true, readTimeout());
	}

	public boolean fetchWithMode(String routeId, String outputFile, HashMap queue, Object lock, int nMode, boolean bDateComparison,
			String stopId, HashMap sameBatch) {
		return fetchSite("mode", "&mode=" + nMode, routeId, stopId, null, sameBatch, queue, lock, bDateComparison, false, true, readTimeout());
	}

	public boolean fetchModeSimple(String routeId, String outputFile, HashMap queue, Object lock, int nMode, boolean bDateComparison) {
		return fetchSite("modesimple", "&mode=" + nMode, routeId, null, null, null, queue, lock, bDateComparison, false, true, readTimeout());
	}

	public boolean fetchWithSource(String routeId, String outputFile, HashMap queue, Object lock, String source,
			String stopId, HashMap sameBatch) {
		return fetchSite("source", "&source=" + source, routeId, stopId, null, sameBatch, queue, lock, true, false, true, readTimeout());
	}

	// no date comparison
	public boolean fetchNoFlag(String routeId, String outputFile, HashMap queue, Object lock, String stopId, HashMap sameBatch) {
		return fetchSite("route", "", routeId, stopId, null, sameBatch, queue, lock, false, false, true, readTimeout());
	}

	public boolean fetchBasic(String routeId, String outputFile, HashMap queue, Object lock, boolean bDateComparison, String stopId) {
		return fetchSite("basic", "", routeId, stopId, null, null, queue, lock, bDateComparison, false, true, readTimeout());
	}

	public boolean fetchSimple(String routeId, HashMap queue, Object lock) {
		return fetchSite("simple", "", routeId, null, null, null, queue, lock, true, false, true, readTimeout());
	}

	public boolean fetchAlternate(String routeId, HashMap queue, Object lock) {
		return fetchSite("alternate", "", routeId, null, null, null, queue, lock, true, false, true, readTimeout());
	}

	public boolean fetchPlain(String routeId, String outputFile, HashMap queue, Object lock) {
		return fetchSite("plain", "", routeId, null, null, null, queue, lock, false, false, true, readTimeout());
	}

	// the website's answer (JSON text), null on failure
	public String fetchEstimateJson(String routeId, String outputFile, HashMap queue, Object lock, boolean bDateComparison) {
		if (!fetchSite("json", "", routeId, null, null, null, queue, lock, bDateComparison, false, true, readTimeout())) return null;
		return lastText;
	}

	// muted route: nothing is downloaded, old times are dropped, the route counts as downloaded
	public boolean fetchMuteRoute(String routeId, HashMap queue, Object lock) {
		String[] ids = routeId.split("@");
		for (int i = 0; i < ids.length; i++) {
			boolean bNew;
			synchronized (LOCK) {
				bNew = skipRoutes.add(ids[i]);
			}
			if (bNew) {
				ReadBusInfoDB.log("Mute download: " + ids[i]);
				EstimateTimeInfo.clear(ids[i].split("&")[0]);
			}
		}
		RemoteFetcher.setDownloadStatus(queue, lock, ids);
		return true;
	}

	// MOTC arrival times asked through the app host (when the direct MOTC backup is switched off)
	public boolean fetchMotcFallback(String routeId, HashMap queue, Object lock, boolean bDateComparison, HashMap sameBatch) {
		String[] ids = routeId.split("@");
		String cityCode = ids[0].substring(0, 3);
		String stops = stopFilter(cityCode, null, (ids.length == 1) ? ids[0] : null, sameBatch);
		String motcUrl = RemoteFetcher.motcEstimateUrl(cityCode, ids, false, stops);
		if (motcUrl == null) return false;
		Integer tries = (Integer) hostCities.get(cityCode + "host");
		String text = RemoteFetcher.fetchViaHost(motcUrl, (tries == null) ? 1 : tries.intValue());
		if (debugMode) System.out.println("[HttpRequestClient] host " + motcUrl + " -> " + (text == null ? "failed" : text.length() + " chars"));
		if (RemoteFetcher.insertEstimates(cityCode, ids, text, bDateComparison, stops == null, departureText) < 0) return false;
		RemoteFetcher.setDownloadStatus(queue, lock, ids);
		return true;
	}

	// ---- shared routine of the variants ----

	private boolean fetchSite(String variant, String option, String routeId, String stopId, HashSet directions, HashMap sameBatch,
			HashMap queue, Object lock, boolean bDateComparison, boolean bKeepOld, boolean bFilterRoute, int timeoutMs) {
		lastText = null;
		String[] ids = routeId.split("@");
		if (ids[0].length() < 3) return false;
		String cityCode = ids[0].substring(0, 3);
		ArrayList todo = new ArrayList();
		synchronized (LOCK) {
			boolean bFallback = false;
			for (int i = 0; i < ids.length; i++) {
				if (invalidRoutes.contains(ids[i]) || failedRoutes.remove(ids[i])) bFallback = true;
			}
			if (bFallback) return false;
			for (int i = 0; i < ids.length; i++) {
				if (pendingRoutes.add(ids[i])) todo.add(ids[i]);
			}
		}
		boolean bOk = true;
		try {
			int batch = singleRoute ? 1 : batchSize(cityCode);
			for (int start = 0; start < todo.size(); start += batch) {
				String[] chunk = (String[]) todo.subList(start, Math.min(todo.size(), start + batch)).toArray(new String[0]);
				String stops = stopFilter(cityCode, stopId, (chunk.length == 1) ? chunk[0] : null, sameBatch);
				if (directions == null || directions.isEmpty()) {
					if (!fetchChunk(variant, option, cityCode, chunk, null, stops, queue, lock, bDateComparison, bKeepOld, bFilterRoute, timeoutMs))
						bOk = false;
					continue;
				}
				for (Iterator it = directions.iterator(); it.hasNext();) {
					if (!fetchChunk(variant, option, cityCode, chunk, (String) it.next(), stops, queue, lock, bDateComparison, bKeepOld, bFilterRoute, timeoutMs))
						bOk = false;
				}
			}
		} finally {
			synchronized (LOCK) {
				pendingRoutes.removeAll(todo);
			}
		}
		return bOk;
	}

	private boolean fetchChunk(String variant, String option, String cityCode, String[] ids, String direction, String stops,
			HashMap queue, Object lock, boolean bDateComparison, boolean bKeepOld, boolean bFilterRoute, int timeoutMs) {
		HashMap siteIdToRouteId = new HashMap();
		StringBuffer siteIds = new StringBuffer();
		boolean bRetry = false;
		for (int i = 0; i < ids.length; i++) {
			String siteId = siteRouteId(ids[i]);
			if (siteIdToRouteId.put(siteId, ids[i].substring(3)) == null) {
				if (siteIds.length() > 0) siteIds.append(",");
				siteIds.append(siteId);
			}
			synchronized (LOCK) {
				if (retryRoutes.contains(ids[i])) bRetry = true;
			}
		}
		String urlStr = KeyManager.getUrlScheme(1) + siteHost(cityCode) + "/api/eta/" + variant
				+ "?routeid=" + encode(siteIds.toString()) + option
				+ ((direction != null) ? "&direction=" + direction : "")
				+ ((stops != null) ? "&stopid=" + encode(stops) : "");
		String text = download(cityCode, urlStr, timeoutMs, bRetry);
		if (debugMode) System.out.println("[HttpRequestClient] " + urlStr + " -> " + (text == null ? "failed " + lastStatus : text.length() + " chars"));
		JSONArray rows = null;
		try {
			if (text != null) rows = new JSONArray(text.trim());
		} catch (Exception exc) {
			rows = null;
		}
		synchronized (LOCK) {
			for (int i = 0; i < ids.length; i++) {
				if (rows != null) {
					retryRoutes.remove(ids[i]);
				} else {
					if (lastStatus == 404) invalidRoutes.add(ids[i]);
					if (!retryRoutes.add(ids[i])) failedRoutes.add(ids[i]);
				}
			}
		}
		if (rows == null) return false;
		lastText = text;
		rows = checkRows(cityCode, rows, siteIdToRouteId);
		int n = RemoteFetcher.insertEstimates(cityCode, bFilterRoute ? ids : null, rows, bDateComparison,
				!bKeepOld && direction == null && stops == null, departureText);
		synchronized (LOCK) {
			for (int i = 0; i < ids.length; i++) {
				if (n == 0) emptyRoutes.add(ids[i]);
				else emptyRoutes.remove(ids[i]);
			}
		}
		RemoteFetcher.setDownloadStatus(queue, lock, ids);
		return true;
	}

	// website answer, from the short-lived cache, through the app host, or directly
	private String download(String cityCode, String urlStr, int timeoutMs, boolean bRetry) {
		lastStatus = -1;
		long now = System.currentTimeMillis();
		boolean bCache = enableEstimateCache && (cachedArrivalCities.isEmpty() || cachedArrivalCities.contains(cityCode));
		if (bCache) {
			synchronized (LOCK) {
				Object[] entry = (Object[]) routeCache.get(urlStr);
				if (entry != null && now - ((Long) entry[0]).longValue() < CACHE_MS) return (String) entry[1];
			}
		}
		String text;
		Integer hostTries = (Integer) hostCities.get(cityCode);
		if (hostTries != null) {
			text = RemoteFetcher.fetchViaHost(urlStr, hostTries.intValue());
		} else {
			int tries = (singleRetry ? 2 : 1) + (bRetry ? 1 : 0);
			boolean bCookie = MotcClientConfig.useIntCookie && siteHost(cityCode).equals(INTERCITY_SITE);
			HashMap headers = null;
			if (bCookie && intCookie != null) {
				headers = new HashMap();
				headers.put("Cookie", intCookie);
			}
			text = request(urlStr, null, "GET", headers, false, 5000, timeoutMs, tries);
			if (bCookie && lastCookie != null) intCookie = lastCookie;
		}
		if (bCache && text != null) {
			synchronized (LOCK) {
				routeCache.put(urlStr, new Object[] { Long.valueOf(now), text });
			}
		}
		return text;
	}

	// route ids back from website ids; rows of stops the DB does not have on the route are dropped
	private static JSONArray checkRows(String cityCode, JSONArray rows, HashMap siteIdToRouteId) {
		boolean bSubRoute = BusDataPreparer2.classifyRouteType(cityCode) != -1;
		int nKnown = 0;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (row == null) continue;
			if (!bSubRoute) {
				String routeId = (String) siteIdToRouteId.get(row.optString("RouteID", ""));
				if (routeId != null) row.put("RouteID", routeId);
			}
			if (routeStops(RemoteFetcher.routeKey(cityCode, row)).contains(RemoteFetcher.stopKey(cityCode, row))) nKnown++;
		}
		if (nKnown == 0) return rows; // no stop of the DB to compare with
		JSONArray result = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (row == null) continue;
			String stopKey = RemoteFetcher.stopKey(cityCode, row);
			HashSet stops = routeStops(RemoteFetcher.routeKey(cityCode, row));
			if (!stops.isEmpty() && !stops.contains(stopKey)) {
				synchronized (LOCK) {
					if (invalidStops.add(stopKey)) ReadBusInfoDB.log("Stop not on route: " + stopKey);
				}
				continue;
			}
			result.put(row);
		}
		return result;
	}

	private static HashSet routeStops(String routeKey) {
		if (routeKey == null) return new HashSet();
		synchronized (LOCK) {
			if (cachedStops == null) cachedStops = new HashMap();
			HashSet stops = (HashSet) cachedStops.get(routeKey);
			if (stops != null) return stops;
			stops = new HashSet();
			try {
				ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeKey);
				if (stopInfoList != null) {
					for (Iterator it = stopInfoList.iterator(); it.hasNext();) stops.add(((StopInfo) it.next()).stopId);
				}
			} catch (Exception exc) {
			}
			if (!stops.isEmpty()) cachedStops.put(routeKey, stops);
			return stops;
		}
	}

	// id of the route on its city website: the DB's idmap entry, else the MOTC RouteID
	private static String siteRouteId(String routeId) {
		synchronized (LOCK) {
			if (cachedRoutes == null) cachedRoutes = new HashMap();
			String siteId = (String) cachedRoutes.get(routeId);
			if (siteId != null) return siteId;
			Object mapped = null;
			try {
				mapped = ReadBusInfoDB.londonLaptIdStopId.get(routeId);
			} catch (Exception exc) {
			}
			siteId = (mapped != null) ? mapped.toString() : RemoteFetcher.motcRouteId(routeId);
			cachedRoutes.put(routeId, siteId);
			return siteId;
		}
	}

	private static String siteHost(String cityCode) {
		String server = (String) MotcClientConfig.serverHosts.get(cityCode + "1");
		if (server != null) return server;
		if (cityCode.equals("tpe") || cityCode.equals("ntp")) return "ebus.gov.taipei";
		if (cityCode.equals("tch")) return "citybus.taichung.gov.tw";
		if (cityCode.equals("ksn")) return "ibus.tbkc.gov.tw";
		if (cityCode.equals("tan")) return "2384.tainan.gov.tw";
		if (cityCode.equals("tao")) return useTaoIntercity ? INTERCITY_SITE : "ebus.tycg.gov.tw";
		if (cityCode.equals("kee")) return "ebus.klcba.gov.tw";
		if (cityCode.equals("kin")) return "ebus.kinmen.gov.tw";
		if (cityCode.equals("hsn") && useHsn4) return "ebus.hccg.gov.tw";
		return INTERCITY_SITE;
	}

	// StopIDs to ask for: the given stop, and the stops of a near-stop / favourite-stop batch of the route
	private static String stopFilter(String cityCode, String stopId, String routeId, HashMap sameBatch) {
		ArrayList stops = new ArrayList();
		if (stopId != null && !stopId.isEmpty()) stops.add(motcStopId(cityCode, stopId));
		if (routeId != null && sameBatch != null) {
			String batch = null;
			try {
				batch = (String) sameBatch.get(routeId);
			} catch (Exception exc) {
			}
			if (batch != null && (batch.startsWith("NEARSTOP@") || batch.startsWith("FAVORITESTOP@"))) {
				String[] items = batch.split("@");
				for (int i = 0; i < items.length; i++) {
					String[] parts = items[i].split("&");
					if (parts.length != 3 || !parts[0].equals(routeId)) continue;
					String id = motcStopId(cityCode, parts[1]);
					if (!stops.contains(id)) stops.add(id);
				}
			}
		}
		if (stops.isEmpty()) return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < stops.size(); i++) {
			if (i > 0) sb.append(",");
			sb.append(stops.get(i));
		}
		return sb.toString();
	}

	// "kee1234_0" -> "1234"
	private static String motcStopId(String cityCode, String stopId) {
		String id = stopId.startsWith(cityCode) ? stopId.substring(3) : stopId;
		return id.split("_")[0];
	}

	// the direction to ask for alone; null (whole route) when none or both are wanted
	private static HashSet oneDirection(HashSet directions) {
		return (directions != null && directions.size() == 1) ? directions : null;
	}

	private static int batchSize(String cityCode) {
		Integer size = (Integer) cityOverrides.get(cityCode);
		int n = (size != null) ? size.intValue() : maxBatchSize;
		return (n < 1) ? 1 : n;
	}

	private static int readTimeout() {
		return TimeoutConfig.readTimeout(TimeoutConfig.DEFAULT_TIMEOUT_MS);
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception exc) {
			return s;
		}
	}

	// "a,b=3,c" -> {a=1, b=3, c=1}
	private static HashMap parseCityValues(String data) {
		HashMap map = new HashMap();
		try {
			String[] items = data.split(",");
			for (int i = 0; i < items.length; i++) {
				String[] pair = items[i].trim().split("=");
				if (pair[0].isEmpty()) continue;
				int value = 1;
				try {
					if (pair.length > 1) value = Integer.parseInt(pair[1].trim());
				} catch (Exception exc) {
				}
				map.put(pair[0], Integer.valueOf(value));
			}
		} catch (Exception exc) {
		}
		return map;
	}

	// ---- settings ----

	// "city=n,...": n route ids per website request for the city
	public static void setCityOverrides(String data) {
		cityOverrides = parseCityValues(data);
	}

	// "動態發車:未發車": text stored with a not-departed stop, with / without a predicted departure time
	public static void setDepartureStatusText(String text) {
		String[] pair = (text == null) ? new String[0] : text.split(":");
		departureText = (pair.length == 2) ? pair : null;
	}

	// "tch,ksn=2,inthost=3,...": cities whose website (city) or MOTC fallback (city+"host") is asked
	// through the app host, with that many tries
	public static void setHostCities(String data) {
		hostCities = parseCityValues(data);
	}

	// cities whose website answers are cached for a few seconds when enableEstimateCache is set ("" = all)
	public static void setUseCachedArrivalTimeTW(String cities) {
		HashSet set = new HashSet();
		try {
			String[] items = cities.split(",");
			for (int i = 0; i < items.length; i++) {
				if (!items[i].trim().isEmpty()) set.add(items[i].trim());
			}
		} catch (Exception exc) {
		}
		cachedArrivalCities = set;
	}

	// ---- other jobs ----

	/**
	 * HTTP request; body is sent for methods other than GET. Follows redirects, resends with the
	 * host's cookie after a 409, decodes gzip. null unless the answer is 200.
	 */
	public String request(String urlStr, String body, String method, HashMap headers, boolean bGzip,
			int connectTimeoutMs, int readTimeoutMs, int nTry) {
		lastStatus = -1;
		lastCookie = null;
		for (int attempt = 0; attempt < ((nTry < 1) ? 1 : nTry); attempt++) {
			String currentUrl = urlStr;
			boolean bHumanCookie = false;
			try {
				for (int hop = 0; hop < 6; hop++) {
					HttpURLConnection conn = (HttpURLConnection) new URL(currentUrl).openConnection();
					conn.setInstanceFollowRedirects(false);
					conn.setConnectTimeout(connectTimeoutMs);
					conn.setReadTimeout(readTimeoutMs);
					conn.setRequestMethod((method == null) ? "GET" : method.toUpperCase());
					conn.setRequestProperty("User-Agent", "Mozilla/5.0");
					if (bGzip) conn.setRequestProperty("Accept-Encoding", "gzip");
					if (headers != null) {
						for (Iterator it = headers.keySet().iterator(); it.hasNext();) {
							String name = (String) it.next();
							conn.setRequestProperty(name, (String) headers.get(name));
						}
					}
					if (bHumanCookie) conn.setRequestProperty("Cookie", "humans_21909=1");
					if (body != null && !body.isEmpty() && !"GET".equalsIgnoreCase(method)) {
						conn.setDoOutput(true);
						if (headers == null || headers.get("Content-Type") == null)
							conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = conn.getOutputStream();
						out.write(body.getBytes("UTF-8"));
						out.close();
					}
					int code = conn.getResponseCode();
					lastStatus = code;
					if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
						String location = conn.getHeaderField("Location");
						conn.disconnect();
						if (location == null) break;
						currentUrl = new URL(new URL(currentUrl), location).toString();
						continue;
					}
					if (code == 409 && !bHumanCookie) {
						conn.disconnect();
						bHumanCookie = true;
						continue;
					}
					if (code != HttpURLConnection.HTTP_OK) {
						conn.disconnect();
						break;
					}
					InputStream in = conn.getInputStream();
					if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) in = new GZIPInputStream(in);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					int count;
					while ((count = in.read(buf)) > 0) baos.write(buf, 0, count);
					in.close();
					String setCookie = conn.getHeaderField("Set-Cookie");
					if (setCookie != null) lastCookie = setCookie.split(";")[0];
					conn.disconnect();
					String text = new String(baos.toByteArray(), "UTF-8");
					if (text.startsWith("\uFEFF")) text = text.substring(1);
					return text;
				}
			} catch (SocketTimeoutException e) {
				if (debugMode) System.err.println("Timeout: " + urlStr);
				if (!TimeoutConfig.retryEnabled) break;
			} catch (Exception e) {
				if (debugMode) System.err.println("Request failed: " + urlStr + " " + e);
			}
			if (lastStatus == 404) break;
		}
		return null;
	}

	// route names of the jump-frog routes (links "...跳蛙" on the Taipei ebus route page), without the suffix
	public HashSet parseKnownIds(String html) {
		HashSet names = new HashSet();
		if (html == null) return names;
		Matcher matcher = Pattern.compile("<a[^>]*>([^<]+)</a>").matcher(html);
		while (matcher.find()) {
			String name = matcher.group(1).trim();
			if (name.endsWith(BusDataPreparer2.jumpFrogName) && name.length() > BusDataPreparer2.jumpFrogName.length())
				names.add(name.substring(0, name.length() - BusDataPreparer2.jumpFrogName.length()).trim());
		}
		return names;
	}

	// intercity route id -> route id on the intercity website (the "idmap" of the int DB)
	public HashMap downloadRouteIdMap() {
		HashMap idMap = new HashMap();
		String urlStr = KeyManager.getUrlScheme(1) + INTERCITY_SITE + "/eBUSPage/Query/ws/getData.ashx?type=21&key=&lan=C";
		String text = request(urlStr, null, "GET", null, false, 5000, 15000, 3);
		if (text == null) return idMap;
		try {
			JSONArray array = new JSONArray(text.trim());
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String rno = obj.optString("rno", "");
				if (!rno.isEmpty()) idMap.put("int" + rno, rno);
			}
		} catch (Exception exc) {
			if (debugMode) exc.printStackTrace();
		}
		return idMap;
	}
}
