package com.calretro.busquery.prepareData;

import java.util.HashMap;

import com.calretro.busquery.util.ApiConfig;

/**
 * Settings of the requests to the app's own host server, and the "type 2" arrival-time
 * source: the host's pre-fetched MOTC arrival times of a city
 * (cgi-bin/downloadServerData.pl?citycode=..&type=..), in the MOTC format.
 */
public class BusDataSettings {

	public static boolean debugMode = false;
	public static boolean useTimestamp = false;    // type-2 requests carry a time stamp (no cached answers)
	public static boolean useTimestampKey = false; // GtfsLoader.downloadServerData: ms time stamp instead of the minute slot
	public static boolean useShortKeys = false;    // host answers with short JSON keys
	public static boolean useHostServer = true;    // type-2 data from the app host, else from the host of setHostName
	public static boolean forceHost = false;       // type-2 data always from the app host
	public static String dbSource = "0";
	public static String packageName = null;
	// full key, short key
	public static String[] shortKeys = {
		"RouteID", "ri", "SubRouteID", "sr", "StopID", "si", "Direction", "di", "EstimateTime", "et",
		"StopStatus", "ss", "UpdateTime", "ut", "NextBusTime", "nt", "PlateNumb", "pn", "StopSequence", "sq"
	};
	private static String hostName = "";
	private static String backupHostName = "";

	public static void setHostName(String name) {
		hostName = (name == null) ? "" : name.trim();
	}

	// host tried when the type-2 host does not answer
	public static void setHB(String name) {
		backupHostName = (name == null) ? "" : name.trim();
	}

	public static void setPName(String name) {
		packageName = name;
	}

	public static void setPackageName(String name) {
		packageName = name;
	}

	// host URL with its path markers decoded (xx* aa+ bb- = ".", yy* zz* = "/"), with a scheme
	public static String prepareUrl(String url) {
		String result = url.replace("xx*", ".").replace("aa+", ".").replace("bb-", ".")
				.replace("yy*", "/").replace("zz*", "/");
		if (!result.contains("://")) result = KeyManager.getUrlScheme(1) + result;
		return result;
	}

	public static String downloadWithRetries(String url, int nTry) {
		return downloadWithTimeout(url, nTry, 8000);
	}

	public static String downloadWithTimeout(String url, int nTry, int readTimeoutMs) {
		String result = new HttpRequestClient().request(url, null, "GET", null, false, 8000, readTimeoutMs, nTry);
		if (debugMode) System.out.println("[BusDataSettings] " + url + " -> " + (result == null ? "failed" : result.length() + " chars"));
		return result;
	}

	// arrival times of routeId (ids of one city joined by "@") from the type-2 host
	public boolean fetchType2(String routeId, HashMap queue, Object lock, int nTry, int nSourceType, String type) {
		String[] ids = routeId.split("@");
		if (ids[0].length() < 3) return false;
		String cityCode = ids[0].substring(0, 3);
		boolean bAppHost = forceHost || useHostServer || hostName.isEmpty();
		String text = downloadType2(bAppHost ? ServerConfig.getDefaultServer() : KeyManager.getUrlScheme(1) + hostName + "/",
				cityCode, ids, nTry, type);
		if (text == null && !backupHostName.isEmpty())
			text = downloadType2(KeyManager.getUrlScheme(1) + backupHostName + "/", cityCode, ids, nTry, type);
		if (RemoteFetcher.insertEstimates(cityCode, ids, text, true, true, null) < 0) {
			ApiConfig.logFailure(cityCode + nSourceType + ":" + type + "fail");
			return false;
		}
		RemoteFetcher.setDownloadStatus(queue, lock, ids);
		return true;
	}

	private static String downloadType2(String root, String cityCode, String[] ids, int nTry, String type) {
		StringBuffer routeIds = new StringBuffer();
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) routeIds.append(",");
			routeIds.append(ids[i]);
		}
		String url = prepareUrl(root + GtfsLoader.getServicePath() + "zz*downloadServerData" + GtfsLoader.getServiceSuffix())
				+ "?citycode=" + cityCode + "&type=" + type + "&routeid=" + routeIds
				+ ((packageName != null) ? "&pname=" + packageName : "") + "&dbs=" + dbSource
				+ GtfsLoader.getSessionToken()
				+ (useShortKeys ? "&shortkey=1" : "")
				+ (useTimestamp ? "&ts=" + System.currentTimeMillis() : "")
				+ (HttpRequestClient.useTestDb ? "&testdb=1" : "");
		String text = downloadWithRetries(url, (nTry < 1) ? 1 : nTry);
		if (text != null && useShortKeys) {
			for (int i = 0; i + 1 < shortKeys.length; i += 2)
				text = text.replace("\"" + shortKeys[i + 1] + "\"", "\"" + shortKeys[i] + "\"");
		}
		return text;
	}
}
