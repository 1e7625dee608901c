package com.calretro.busquery.train;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.prepareData.GtfsLoader;
import com.calretro.busquery.prepareData.ServerConfig;
import com.calretro.busquery.util.TransportApi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

// Rail client of the host server: station, train and two-station (OD) timetables and TRA seats,
// from cgi-bin/gettraintimetable and cgi-bin/gettraseat (JSON array, or CSV with a header line
// when CSV is on for the type); plus the settings: timeouts, CSV types, file suffix and type parameter.
// Station timetable rows (all values text): {D: "0"|"1" direction, DT: "HH:mm", TN: train no, TC: {Zh_tw: class}, Ed: end station id}.
// Seat rows: {l: train no, s: status}.
public class TraTimeoutConfig {
	public static boolean debug = false;
	private static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
	private static int connectTimeout = 8000;
	private static int readTimeout = 8000;
	private static HashSet csvTypes = new HashSet();

	public TraTimeoutConfig() {
	}

	public JSONArray downloadStationTimetable(String stationId, String date, String type) {
		return download("gettraintimetable", type, "&stationid=" + encode(stationId) + "&date=" + encode(date), null);
	}

	public JSONArray downloadTrainTimetable(String trainNo, String date, String type) {
		return download("gettraintimetable", type, "&trainno=" + encode(trainNo) + "&date=" + encode(date), null);
	}

	public JSONArray downloadTwoStationTimetable(String fromStationId, String toStationId, String date, String type, String cookie) {
		return download("gettraintimetable", type, "&fromstation=" + encode(fromStationId) + "&tostation=" + encode(toStationId) + "&date=" + encode(date), cookie);
	}

	// Seats left on the TRA trains between two stations (their reservation codes) on a date
	public JSONArray downloadSeatInfo(String date, String fromReservationCode, String toReservationCode) {
		return download("gettraseat", "TRA", "&fromstation=" + encode(fromReservationCode) + "&tostation=" + encode(toReservationCode) + "&date=" + encode(date), null);
	}

	// Suffix of the data file names of a type ("trainClassification<sfx>.json", cache "<prefix>_<type><sfx>.station"):
	// none for TRA, "_<type>" for the others, so the types keep apart
	public static String getFileSuffix(String type) {
		if (type == null || type.isEmpty() || type.equals("TRA")) return "";
		return "_" + type.toLowerCase();
	}

	// URL part telling the host which MOTC API version the rail data of this type follows
	public static String getTypeParam(String type) {
		try {
			if (type == null || type.contains("AIR")) return "";
			String version = TransportApi.apiVersion;
			if (version == null || version.isEmpty()) return "";
			return "&apiversion=" + encode(version);
		} catch (Exception e) {
			return "";
		}
	}

	// "connect[,read]" timeouts in milliseconds (values below 1000 are seconds)
	public static void setTimeOut(String param) {
		try {
			String items[] = param.split(",");
			int connect = toMillis(items[0]);
			int read = (items.length > 1) ? toMillis(items[1]) : connect;
			if (connect > 0) connectTimeout = connect;
			if (read > 0) readTimeout = read;
		} catch (Exception e) {
		}
	}

	// Types whose timetables are asked as CSV: "TRA,THSR", "1" for all, "0" or "" for none
	public static void setUseCsv(String param) {
		csvTypes.clear();
		if (param == null) return;
		String items[] = param.split(",");
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim().toUpperCase();
			if (item.isEmpty() || item.equals("0")) continue;
			if (item.equals("1")) item = "*";
			csvTypes.add(item);
		}
	}

	private static int toMillis(String value) {
		int n = Integer.parseInt(value.trim());
		if (n < 1000) n = n * 1000;
		return n;
	}

	private static boolean useCsv(String type) {
		return csvTypes.contains("*") || csvTypes.contains(type.toUpperCase());
	}

	private static String encode(String value) {
		if (value == null) return "";
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	private JSONArray download(String service, String type, String query, String cookie) {
		if (type == null || type.isEmpty()) type = "TRA";
		boolean bCsv = useCsv(type);
		try {
			String url = GtfsLoader.resolveUrl(ServerConfig.getCurrentServer()) + GtfsLoader.getServicePath() + "/" + service + GtfsLoader.getServiceSuffix()
					+ "?type=" + type.toLowerCase() + query + getTypeParam(type) + (bCsv ? "&format=csv" : "") + GtfsLoader.getSessionToken();
			if (debug) System.out.println("[TRA] " + url);
			String text = downloadText(url, 3, cookie);
			if (text == null) return new JSONArray();
			text = text.trim();
			if (bCsv && text.startsWith("[") == false) return convertCsvToJson(text);
			return new JSONArray(text);
		} catch (Exception e) {
			if (debug) e.printStackTrace();
		}
		return new JSONArray();
	}

	// What GetTRAInfo.downloadText does not offer: the timeouts set here (setTimeOut) and a cookie (may be null)
	// sent with the request. GET with nTry tries (each on the next good server), following redirects and
	// resending with the host cookie after a 409; the UTF-8 text, or null
	private static String downloadText(String urlStr, int nTry, String cookie) {
		int nCount = 0;
		int nRedirect = 0;
		while (nTry > 0) {
			try {
				urlStr = ServerConfig.getRetryUrl(urlStr, nCount++);
				if (GetTRAInfo.DEBUG) System.out.println("[BUS] Downloading ...." + urlStr);
				if (nCount > 1) ReadBusInfoDB.log("Downloading from retry good server: " + urlStr);
				HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setConnectTimeout(connectTimeout);
				urlConnection.setReadTimeout(readTimeout);
				urlConnection.setRequestProperty("User-Agent", userAgent);
				String cookies = (cookie == null) ? "" : cookie;
				if (GtfsLoader.cookieRequired == true) {
					cookies = cookies.isEmpty() ? "humans_21909=1" : "humans_21909=1; " + cookies;
				}
				if (cookies.isEmpty() == false) urlConnection.setRequestProperty("Cookie", cookies);
				int responseCode = urlConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					String redirectedUrl = urlConnection.getHeaderField("Location");
					urlConnection.disconnect();
					if (redirectedUrl != null && nRedirect++ < 5) {
						urlStr = redirectedUrl;
						continue;
					}
				} else if (GtfsLoader.cookieRequired == false && responseCode == 409) {
					GtfsLoader.cookieRequired = true;
					urlConnection.disconnect();
					continue;
				} else if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream input = urlConnection.getInputStream();
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int read;
					while ((read = input.read(buffer)) > 0) {
						outputStream.write(buffer, 0, read);
					}
					input.close();
					urlConnection.disconnect();
					String ret = new String(outputStream.toByteArray(), "UTF-8");
					if (ret.startsWith(GetTRAInfo.UTF8_BOM)) ret = ret.substring(1);
					return ret;
				} else {
					if (GetTRAInfo.DEBUG) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
					urlConnection.disconnect();
				}
			} catch (Exception e) {
				if (GetTRAInfo.DEBUG) e.printStackTrace();
			}
			nTry--;
			if (GetTRAInfo.DEBUG) System.err.println("Retry downloading http, nTry=" + nTry);
		}
		return null;
	}

	// Header line gives the keys; a key "TC.Zh_tw" makes the nested object {"TC":{"Zh_tw":..}}; values stay text
	private static JSONArray convertCsvToJson(String csv) {
		JSONArray rows = new JSONArray();
		String lines[] = csv.split("\n");
		if (lines.length < 1) return rows;
		String keys[] = lines[0].trim().split(",");
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.isEmpty()) continue;
			String items[] = line.split(",", -1);
			JSONObject row = new JSONObject();
			for (int k = 0; k < keys.length && k < items.length; k++) {
				String key = keys[k].trim();
				int dot = key.indexOf('.');
				if (dot > 0) {
					JSONObject inner = row.optJSONObject(key.substring(0, dot));
					if (inner == null) {
						inner = new JSONObject();
						row.put(key.substring(0, dot), inner);
					}
					inner.put(key.substring(dot + 1), items[k]);
				} else {
					row.put(key, items[k]);
				}
			}
			rows.put(row);
		}
		return rows;
	}
}
