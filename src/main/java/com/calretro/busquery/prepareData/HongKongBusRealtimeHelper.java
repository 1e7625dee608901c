package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;

import java.net.HttpURLConnection;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hong Kong real-time arrivals at a stop. The queue id is "routeId&stopLocationId&stopId"
 * (several joined by "@").
 * KMB (ids "hkbK"+route+"_"+serviceType+"_"+bound, stops "hkbK"+stop+"_"+goBack, goBack 0 = "O"):
 *   data.etabus.gov.hk/v1/transport/kmb/eta/<stop>/<route>/<serviceType> -> {data:[{route, dir "O"|"I",
 *   dest_tc, eta ISO+08:00 or null, rmk_tc}]}; HTTP 422 = unknown route/stop, the route is then excluded.
 * Light Rail (ids "hkl"+route, stops "hkl"+stationId+"_"+goBack):
 *   rt.data.gov.hk/v1/transport/mtr/lrt/getSchedule?station_id= -> {platform_list:[{platform_id,
 *   route_list:[{route_no, dest_ch, time_en "3 min"|"Arriving"|"Departing"|"-"}]}]}.
 * Other Hong Kong routes have no real-time source (nothing is downloaded for them).
 */
public class HongKongBusRealtimeHelper {

	public static boolean debug = false;
	public static int downloadMode = 1; // 0: download nothing, 1: download
	public static int retryMode = 0;    // number of extra tries after a failed download
	public static int cacheMode = 0;    // 1: reuse an answer of the same URL younger than 10 seconds
	public static int timeoutMs = 8000; // connect and read timeout
	private static HashMap companyColors = new HashMap();  // "KMB"/"LRT" -> {minutes, bullet, remark}
	private static HashSet excludedRoutes = new HashSet(); // routes the source does not know
	private static HashMap cache = new HashMap();          // url -> Object[]{Long time, String answer}
	private static final String[] DEFAULT_COLORS = {"0000aa", "007700", "555555"};

	public static synchronized boolean isExcludedRoute(String routeId) {
		return excludedRoutes.contains(routeId);
	}

	// routes with a real-time source
	public static boolean isSupportedRoute(String routeId) {
		return routeId.startsWith("hkbK") || routeId.startsWith("hkl");
	}

	public static synchronized void reset() {
		excludedRoutes.clear();
		cache.clear();
		companyColors.clear();
	}

	// "KMB:minutes,bullet,remark@CTB:..." (RRGGBB)
	public static synchronized void setCompanyRouteColors(String data) {
		try {
			String[] companies = data.split("@");
			for (int i = 0; i < companies.length; i++) {
				String[] pair = companies[i].split(":");
				String[] colors = pair[1].split(",");
				if (colors.length >= 3) companyColors.put(pair[0].trim(), colors);
			}
		} catch (Exception e) {
		}
	}

	private static synchronized String[] colors(String company) {
		String[] colors = (String[]) companyColors.get(company);
		return (colors == null) ? DEFAULT_COLORS : colors;
	}

	public boolean fetchRoute(String id, HashMap queue, Object lock) {
		return ArrivalCalculator.fetchEach(id, queue, lock, this::fetchStop);
	}

	private boolean fetchStop(String queueId) {
		String[] parts = queueId.split("&");
		if (parts.length < 3 || downloadMode == 0 || !isSupportedRoute(parts[0]) || isExcludedRoute(parts[0])) return true;
		try {
			boolean kmb = parts[0].startsWith("hkbK");
			String goBack = parts[2].substring(parts[2].lastIndexOf('_') + 1);
			String url;
			if (kmb) {
				String[] route = parts[0].substring(4).split("_");
				url = KeyManager.getUrlScheme(1) + "data.etabus.gov.hk/v1/transport/kmb/eta/" + parts[1].substring(4)
						+ "/" + route[0] + "/" + route[1];
			} else {
				url = KeyManager.getUrlScheme(1) + "rt.data.gov.hk/v1/transport/mtr/lrt/getSchedule?station_id=" + parts[1].substring(3);
			}
			String answer = download(url, parts[0]);
			if (answer == null) return isExcludedRoute(parts[0]);
			long now = System.currentTimeMillis();
			ArrayList rows = new ArrayList();
			if (kmb) {
				JSONArray etas = new JSONObject(answer).getJSONArray("data");
				String dir = goBack.equals("1") ? "I" : "O";
				for (int i = 0; i < etas.length(); i++) {
					JSONObject eta = etas.getJSONObject(i);
					if (!eta.optString("dir", dir).equals(dir) || eta.isNull("eta") || eta.optString("eta", "").isEmpty()) continue;
					long time = OffsetDateTime.parse(eta.getString("eta")).toInstant().toEpochMilli();
					if (time < now - 60000) continue;
					String remark = eta.optString("rmk_tc", "");
					rows.add(String.format("%08d", Math.max(0, (time - now) / 1000)) + "@" + clock(time) + "@"
							+ eta.optString("dest_tc", "").replace("@", " ") + "@@" + (remark.contains("\u539f\u5b9a") ? "0" : "1")
							+ "@" + remark.replace("@", " "));
				}
			} else {
				String routeNo = parts[0].substring(3);
				JSONArray platforms = new JSONObject(answer).getJSONArray("platform_list");
				for (int i = 0; i < platforms.length(); i++) {
					JSONArray trains = platforms.getJSONObject(i).getJSONArray("route_list");
					for (int j = 0; j < trains.length(); j++) {
						JSONObject train = trains.getJSONObject(j);
						String time = train.optString("time_en", "-");
						if (!train.optString("route_no", "").equals(routeNo) || time.equals("-")) continue;
						int seconds = time.matches("\\d+ min") ? Integer.parseInt(time.split(" ")[0]) * 60 : 0;
						rows.add(String.format("%08d", seconds) + "@" + clock(now + seconds * 1000L) + "@"
								+ train.optString("dest_ch", "").replace("@", " ") + "@@1@"
								+ "\u6708\u53f0 " + platforms.getJSONObject(i).opt("platform_id"));
					}
				}
			}
			store(parts[0], parts[2], rows, colors(kmb ? "KMB" : "LRT"));
			return true;
		} catch (Exception e) {
			if (debug) e.printStackTrace();
		}
		return false;
	}

	// rows "seconds(8 digits)@HH:mm@destination@vehicle@realtime 1|0@note": up to 3 as HTML
	private void store(String routeId, String stopId, ArrayList rows, String[] colors) {
		Collections.sort(rows);
		StringBuilder html = new StringBuilder();
		int estimate = -1;
		String clock = "";
		for (int i = 0; i < rows.size() && i < 3; i++) {
			String[] r = ((String) rows.get(i)).split("@", -1);
			int seconds = Integer.parseInt(r[0]);
			String minutes = (seconds < 60) ? "&lt;1" : "" + Math.round(seconds / 60.0);
			if (i == 0) {
				estimate = r[4].equals("1") ? seconds : -98;
				clock = r[1];
				if (!r[2].isEmpty()) html.append("\u5f80 " + r[2] + "<br>");
				minutes = "<big><big>" + minutes + "</big></big>";
			} else {
				html.append("<br>");
			}
			html.append("<font color=\"#" + colors[1] + "\">\u25cf</font> ");
			if (r[4].equals("1")) html.append("<b><font color=\"#" + colors[0] + "\">" + minutes + " \u5206\u9418</font></b> (" + r[1] + ")");
			else html.append("<b><font color=\"#" + colors[0] + "\">" + r[1] + "</font></b>");
			if (!r[5].isEmpty()) html.append(" <font color=\"#" + colors[2] + "\">" + r[5] + "</font>");
		}
		EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, "", clock, clock, estimate, html.toString());
		if (debug) System.out.println(routeId + " " + stopId + " " + estimate + " " + html);
	}

	private static String clock(long ms) {
		return ArrivalCalculator.clock(ms / 1000, "Asia/Hong_Kong");
	}

	// answer of url (from the cache when cacheMode is 1), retried retryMode times; null if failed
	private String download(String urlStr, String routeId) {
		if (cacheMode == 1) {
			synchronized (HongKongBusRealtimeHelper.class) {
				Object[] cached = (Object[]) cache.get(urlStr);
				if (cached != null && System.currentTimeMillis() - ((Long) cached[0]).longValue() < 10000) return (String) cached[1];
			}
		}
		for (int tries = 0; tries <= retryMode; tries++) {
			try {
				if (debug) System.out.println("[BUS] Downloading ...." + urlStr);
				HttpURLConnection conn = ArrivalCalculator.open(urlStr, null, null, timeoutMs, timeoutMs, "Accept", "application/json");
				if (conn.getResponseCode() == 422) {
					synchronized (HongKongBusRealtimeHelper.class) {
						excludedRoutes.add(routeId);
					}
					conn.disconnect();
					return null;
				}
				byte[] data = ArrivalCalculator.answer(conn);
				if (data != null) {
					String answer = new String(data, "UTF-8");
					synchronized (HongKongBusRealtimeHelper.class) {
						cache.put(urlStr, new Object[] {Long.valueOf(System.currentTimeMillis()), answer});
					}
					return answer;
				}
			} catch (Exception e) {
				if (debug) e.printStackTrace();
			}
		}
		return null;
	}
}
