package com.calretro.busquery.train;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.prepareData.GtfsLoader;
import com.calretro.busquery.prepareData.RemoteFetcher;
import com.calretro.busquery.prepareData.ServerConfig;
import com.calretro.busquery.util.TransportApi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

// Downloads a JSON array for GetTRAInfo (url, number of tries).
// MOTC URLs (starting with the auth prefix) go through RemoteFetcher and give null when nothing came;
// other URLs are fetched here with retries over the good servers; a "format=csv" station list
// (S,SN,SE,PL,PN,f with "@" for "," in f) is turned into JSON rows. A failed download sets
// GetTRAInfo.badDownload and gives an empty array.
public class JsonArrayTask implements Callable<JSONArray> {
	private static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
	private String url;
	private int nTry;

	public JsonArrayTask(String url, int nTry) {
		this.url = url;
		this.nTry = nTry;
	}

	@Override
	public JSONArray call() {
		int tries = (nTry <= 0) ? 3 : nTry;
		if (isAuthUrl(url)) {
			String jsonStr = new RemoteFetcher().fetch(url, "", tries);
			if (jsonStr == null) return null;
			try {
				return new JSONArray(jsonStr);
			} catch (Exception e) {
				return null;
			}
		}
		GetTRAInfo.badDownload = false;
		JSONArray ret = null;
		String text = download(url, tries, 8000, 8000, null);
		if (text != null) {
			try {
				if (url.contains("format=csv"))
					ret = convertCsvToJson(text);
				else
					ret = new JSONArray(text);
			} catch (Exception e) {
				ret = new JSONArray();
			}
		}
		if (ret == null) {
			GetTRAInfo.badDownload = true;
			ret = new JSONArray();
		}
		return ret;
	}

	static boolean isAuthUrl(String urlStr) {
		try {
			String prefix = TransportApi.getAuthUrlPrefix();
			return prefix != null && prefix.isEmpty() == false && urlStr.startsWith(prefix);
		} catch (Exception e) {
			return false;
		}
	}

	// GET with nTry tries (each on the next good server), following redirects and
	// resending with the host cookie after a 409; cookie (may be null) is sent too; the UTF-8 text, or null
	static String download(String urlStr, int nTry, int connectTimeout, int readTimeout, String cookie) {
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

	private static JSONArray convertCsvToJson(String csv) {
		JSONArray jsonArray = new JSONArray();
		String lines[] = csv.split("\n");
		for (int i = 1; i < lines.length; i++) {
			try {
				String line = lines[i].trim();
				if (line.isEmpty()) continue;
				//S,SN,SE,PL,PN,f
				String items[] = line.split(",", -1);
				if (items.length < 6) continue;
				JSONObject station = new JSONObject();
				station.put("S", items[0]);
				station.put("SN", items[1]);
				station.put("SE", items[2]);
				station.put("PL", toDouble(items[3]));
				station.put("PN", toDouble(items[4]));
				JSONArray facility = new JSONArray();
				try {
					facility = new JSONArray(items[5].replace("@", ","));
				} catch (Exception e) {
				}
				station.put("f", facility);
				jsonArray.put(station);
			} catch (Exception e) {
			}
		}
		return jsonArray;
	}

	private static double toDouble(String str) {
		try {
			return Double.parseDouble(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
