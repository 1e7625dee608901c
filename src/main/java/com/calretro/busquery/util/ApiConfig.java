package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

//-- Taiwan MOTC transport API (TDX): URL roots, keys, request counters
public class ApiConfig {

	static final String TDX_HOST = "https://tdx.transportdata.tw/";
	private static final String TDX_API = TDX_HOST + "api/basic";

	public static boolean useProxy = false;   // fetch MOTC data through a proxy
	public static boolean rotateKeys = false; // use the keys in turn

	private static String motcRoot = null;        // root set by the host settings, null = TDX
	private static String motcRootTraffic = null; // root of the road-traffic API set by the host settings

	private static String[] apiKeys = { "YOUR_API_KEY" };
	private static int keyIndex = 0;

	private static HashMap requestCount = new HashMap();
	private static int totalRequestCount = 0;

	/**
	 * A real URL, or with the system property busquery.standin set, that base followed by the URL's host and path
	 */
	static String standin(String url) {
		String base = System.getProperty("busquery.standin");
		if (base == null || base.isEmpty()) {
			return url;
		}
		if (!base.endsWith("/")) {
			base += "/";
		}
		int pos = url.indexOf("://");
		return base + (pos >= 0 ? url.substring(pos + 3) : url);
	}

	/**
	 * TDX API root of the given version ("v2", "v3"), no trailing "/"
	 */
	static String getTdxRoot(String version) {
		return standin(TDX_API) + "/" + version;
	}

	public static synchronized void init() {
		motcRoot = null;
		motcRootTraffic = null;
		keyIndex = 0;
		resetRequestCount();
	}

	public static void initialize() {
		init();
	}

	// ---------------- URL roots (callers append "/Bus/...", "/Rail/...", "/Bike/...", "/Tourism/...")

	public static String getMotcRoot() {
		String root = motcRoot;
		return root != null ? root : getTdxRoot("v2");
	}

	public static void setMotcRoot(String root) {
		motcRoot = trimRoot(root);
	}

	public static void setMotcRootTraffic(String root) {
		motcRootTraffic = trimRoot(root);
	}

	private static String trimRoot(String root) {
		if (root == null || root.trim().isEmpty()) {
			return null;
		}
		root = root.trim();
		while (root.endsWith("/")) {
			root = root.substring(0, root.length() - 1);
		}
		return root;
	}

	/**
	 * URLs starting with this are MOTC API requests
	 */
	public static String getMotcPrefix() {
		return getMotcRoot();
	}

	public static String getBaseUrl() {
		return getMotcRoot();
	}

	public static String getApiUrl() {
		return getMotcRoot();
	}

	public static String getAPI_BASE() {
		return getMotcRoot();
	}

	public static String getApiUrlV3() {
		return getTdxRoot("v3");
	}

	// ---------------- keys

	public static int getKeyCount() {
		return apiKeys.length;
	}

	public static synchronized void setKeyIndex(String index) {
		try {
			int n = Integer.parseInt(index.trim());
			keyIndex = n >= 0 && n < apiKeys.length ? n : 0;
		} catch (Exception e) {
			keyIndex = 0;
		}
	}

	// ---------------- request counters

	/**
	 * Counts one event under its key (package use: TransportApi.countApiCall)
	 */
	static synchronized void count(String key) {
		Integer n = (Integer) requestCount.get(key);
		requestCount.put(key, n == null ? 1 : n.intValue() + 1);
		totalRequestCount++;
	}

	/**
	 * Records a failed source, "<city><source>:<fallback>": counted under the whole text and under "<city><source>"
	 */
	public static synchronized void logFailure(String event) {
		if (event == null) {
			return;
		}
		count(event);
		int pos = event.indexOf(':');
		if (pos > 0) {
			Integer n = (Integer) requestCount.get(event.substring(0, pos));
			requestCount.put(event.substring(0, pos), n == null ? 1 : n.intValue() + 1);
		}
		ReadBusInfoDB.log("MOTC " + event);
	}

	public static synchronized Integer getRequestCount(String key) {
		Integer n = (Integer) requestCount.get(key);
		return n == null ? Integer.valueOf(0) : n;
	}

	public static synchronized int getTotalRequestCount() {
		return totalRequestCount;
	}

	public static synchronized void resetRequestCount() {
		requestCount = new HashMap();
		totalRequestCount = 0;
	}

	/**
	 * The counters for the host report: "key-count" items joined by "_" (keys reduced to letters and digits), "" when none
	 */
	public static synchronized String getMotcApiCount() {
		ArrayList keys = new ArrayList(requestCount.keySet());
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.get(i);
			if (sb.length() > 0) sb.append("_");
			sb.append(key.replaceAll("[^A-Za-z0-9]", "")).append("-").append(requestCount.get(key));
		}
		return sb.toString();
	}

	/**
	 * Keeps the characters at even positions ("/dgfettwHrotsutiToopkgesnw" -> "/getHostToken")
	 */
	public static String unscramble(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i += 2) {
			sb.append(s.charAt(i));
		}
		return sb.toString();
	}
}
