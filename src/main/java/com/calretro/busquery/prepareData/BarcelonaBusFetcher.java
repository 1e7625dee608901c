package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Barcelona (TMB) bus arrivals at a stop from the iBus service:
 * ibus/lines/<line>/stops/<stop> -> {data:{ibus:[{"t-in-s": seconds, destination}]}}.
 * The queue id is "routeId&stopLocationId&stopId" (several joined by "@"); the line is the
 * route name, the stop code the part of the stop location id after its "." (or all of it).
 */
public class BarcelonaBusFetcher {

	private static final String APP_ID = "YOUR_TMB_APP_ID";
	private static final String APP_KEY = "YOUR_TMB_APP_KEY";
	public boolean debug = false;
	public String lastUrl = "";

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
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(parts[0]);
			String line = (routeInfo != null) ? routeInfo.name : parts[0].substring(3);
			String[] codes = parts[1].substring(3).split("\\.");
			String stop = codes[codes.length > 1 ? 1 : 0];
			lastUrl = KeyManager.getUrlScheme(1) + "api.tmb.cat/v1/ibus/lines/" + line + "/stops/" + stop
					+ "?app_id=" + APP_ID + "&app_key=" + APP_KEY;
			String answer = download(lastUrl);
			if (answer == null) return false;
			JSONArray buses = new JSONObject(answer).getJSONObject("data").getJSONArray("ibus");
			long now = System.currentTimeMillis();
			ArrayList rows = new ArrayList();
			for (int i = 0; i < buses.length(); i++) {
				JSONObject bus = buses.getJSONObject(i);
				int seconds = Math.max(0, bus.getInt("t-in-s"));
				rows.add(String.format("%08d", seconds) + "@" + clock(now + seconds * 1000L) + "@"
						+ bus.optString("destination", "").replace("@", " ") + "@@1@");
			}
			store(parts[0], parts[2], rows);
			return true;
		} catch (Exception e) {
			if (debug) e.printStackTrace();
		}
		return false;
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
		format.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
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
