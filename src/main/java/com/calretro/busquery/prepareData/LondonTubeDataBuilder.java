package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * London Underground from the TfL API.
 * Arrival times: Line/<line>/Arrivals/<naptan> -> [{lineId, direction "outbound"|"inbound",
 * destinationName, towards, platformName, expectedArrival ISO, vehicleId}]; the queue id is
 * "routeId&stopLocationId&stopId" (several joined by "@"), ids "lot"+line, "lot"+NaPTAN,
 * "lot"+NaPTAN+"_"+goBack (outbound 0, inbound 1).
 * Database: Line/Mode/tube -> [{id, name}], Line/<id>/Route/Sequence/outbound|inbound ->
 * {stopPointSequences:[{stopPoint:[{id, name, lat, lon}]}]} (longest branch per direction).
 */
public class LondonTubeDataBuilder {

	public boolean debug = false;
	public String lastUrl = "";

	private static String tflRoot() {
		return KeyManager.getUrlScheme(1) + "api.tfl.gov.uk/";
	}

	public boolean fetchEstimates(String id, HashMap queue, Object lock) {
		boolean ok = true;
		String[] ids = id.split("@");
		for (int i = 0; i < ids.length; i++) {
			if (!fetchStop(ids[i])) ok = false;
			markDone(queue, lock, ids[i]);
		}
		markDone(queue, lock, id);
		return ok;
	}

	private boolean fetchStop(String queueId) {
		try {
			String[] parts = queueId.split("&");
			String direction = parts[2].endsWith("_1") ? "inbound" : "outbound";
			lastUrl = tflRoot() + "Line/" + parts[0].substring(3) + "/Arrivals/" + parts[1].substring(3);
			String answer = download(lastUrl);
			if (answer == null) return false;
			JSONArray arrivals = new JSONArray(answer);
			long now = System.currentTimeMillis();
			ArrayList rows = new ArrayList();
			for (int i = 0; i < arrivals.length(); i++) {
				JSONObject arrival = arrivals.getJSONObject(i);
				String trainDirection = arrival.optString("direction", "");
				if (!trainDirection.isEmpty() && !trainDirection.equals(direction)) continue;
				long time = OffsetDateTime.parse(arrival.getString("expectedArrival")).toInstant().toEpochMilli();
				String destination = arrival.optString("destinationName", arrival.optString("towards", ""));
				rows.add(String.format("%08d", Math.max(0, (time - now) / 1000)) + "@" + clock(time) + "@"
						+ shortName(destination).replace("@", " ") + "@" + arrival.optString("vehicleId", "").replace("@", " ")
						+ "@1@" + arrival.optString("platformName", "").replace("@", " "));
			}
			store(parts[0], parts[2], rows);
			return true;
		} catch (Exception e) {
			if (debug) e.printStackTrace();
		}
		return false;
	}

	/**
	 * Fills stopLocation, stop and route with {"result":[...]} rows (keys id,lon,name,lat,english /
	 * goBack,seqNo,routeId,stationId,stopLocationId / destination,departure,name,routeId,english,
	 * destinationen,departureen; ids without the city prefix); answers are kept in tempDir
	 */
	public void build(String tempDir, JSONObject stopLocation, JSONObject stop, JSONObject route) {
		JSONArray locations = new JSONArray(), stops = new JSONArray(), routes = new JSONArray();
		try {
			JSONArray lines = new JSONArray(load(tflRoot() + "Line/Mode/tube", tempDir + "/tubelines.json"));
			HashSet locationIds = new HashSet();
			for (int i = 0; i < lines.length(); i++) {
				String lineId = lines.getJSONObject(i).getString("id");
				String name = lines.getJSONObject(i).optString("name", lineId);
				String departure = "", destination = "";
				for (int goBack = 0; goBack < 2; goBack++) {
					String way = (goBack == 0) ? "outbound" : "inbound";
					JSONArray points = longestSequence(load(tflRoot() + "Line/" + lineId + "/Route/Sequence/" + way,
							tempDir + "/tube_" + lineId + "_" + way + ".json"));
					for (int j = 0; j < points.length(); j++) {
						JSONObject p = points.getJSONObject(j);
						String code = p.getString("id");
						String stopName = shortName(p.getString("name"));
						JSONObject row = new JSONObject();
						row.put("goBack", goBack);
						row.put("seqNo", j + 1);
						row.put("routeId", lineId);
						row.put("stationId", code + "_" + goBack);
						row.put("stopLocationId", code);
						stops.put(row);
						if (locationIds.add(code)) {
							JSONObject location = new JSONObject();
							location.put("id", code);
							location.put("lon", p.get("lon").toString());
							location.put("name", stopName);
							location.put("lat", p.get("lat").toString());
							location.put("english", stopName);
							locations.put(location);
						}
						if (goBack == 0 && j == 0) departure = stopName;
						if (goBack == 0 && j == points.length() - 1) destination = stopName;
					}
				}
				JSONObject row = new JSONObject();
				row.put("destination", destination);
				row.put("departure", departure);
				row.put("name", name);
				row.put("routeId", lineId);
				row.put("english", name);
				row.put("destinationen", destination);
				row.put("departureen", departure);
				routes.put(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopLocation.put("result", locations);
		stop.put("result", stops);
		route.put("result", routes);
	}

	// "Baker Street Underground Station" -> "Baker Street"
	private static String shortName(String name) {
		return name.replace(" Underground Station", "").replace(",", " ").trim();
	}

	// stop points of the longest branch in a route sequence answer (empty if none)
	private static JSONArray longestSequence(String answer) {
		JSONArray longest = new JSONArray();
		try {
			JSONArray sequences = new JSONObject(answer).getJSONArray("stopPointSequences");
			for (int i = 0; i < sequences.length(); i++) {
				JSONArray points = sequences.getJSONObject(i).getJSONArray("stopPoint");
				if (points.length() > longest.length()) longest = points;
			}
		} catch (Exception e) {
		}
		return longest;
	}

	// download and keep a copy in file
	private String load(String url, String file) {
		String answer = download(url);
		if (answer != null) FileUtil.writeFile(file, answer);
		return answer;
	}

	// rows "seconds(8 digits)@HH:mm@destination@vehicle@realtime 1|0@note": up to 3 buses as HTML
	private void store(String routeId, String stopId, ArrayList rows) {
		Collections.sort(rows);
		StringBuilder html = new StringBuilder();
		int estimate = -1;
		String clock = "", vehicle = "";
		for (int i = 0; i < rows.size() && i < 3; i++) {
			String[] r = ((String) rows.get(i)).split("@", -1);
			int seconds = Integer.parseInt(r[0]);
			String minutes = (seconds < 60) ? "&lt;1" : "" + Math.round(seconds / 60.0);
			if (i == 0) {
				estimate = r[4].equals("1") ? seconds : -98;
				clock = r[1];
				vehicle = r[3];
				if (!r[2].isEmpty()) html.append("To " + r[2] + "<br>");
				html.append("\u25cf ");
				minutes = "<big><big>" + minutes + "</big></big>";
			} else {
				html.append("<br>\u25cf next" + (i + 1) + ": ");
			}
			if (r[4].equals("1")) html.append("<b><font color=\"#0000aa\">" + minutes + " min</font></b> (" + r[1] + ")");
			else html.append("<b><font color=\"#0000aa\">Planned at " + r[1] + "</font></b>");
			if (!r[5].isEmpty()) html.append(" " + r[5]);
		}
		EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, vehicle, clock, clock, estimate, html.toString());
		if (debug) System.out.println(routeId + " " + stopId + " " + estimate + " " + html);
	}

	private static String clock(long ms) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
		return format.format(new Date(ms));
	}

	private static void markDone(HashMap queue, Object lock, String key) {
		if (queue == null || lock == null) return;
		synchronized (lock) {
			if (queue.get(key) != null) queue.put(key, 1);
		}
	}

	private String download(String urlStr) {
		try {
			if (debug) System.out.println("[BUS] Downloading ...." + urlStr);
			HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			conn.setRequestProperty("Accept", "application/json");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
			in.close();
			conn.disconnect();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			if (debug) e.printStackTrace();
		}
		return null;
	}
}
