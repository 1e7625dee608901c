package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singapore MRT/LRT (smr): fills the "result" arrays of the stop, stop location and route
 * JSON that BusDataPreparer2 writes out as DB files. Stations come from the OneMap search
 * ("MRT STATION", "LRT STATION"), whose names carry the station codes, e.g.
 * "JURONG EAST MRT STATION (EW24 / NS1)"; a code's letters name the line, its number the order.
 */
public class SingaporeMrtDataBuilder {
	public boolean debug = false;

	// line code -> Chinese name, English name, colour
	private static final String[][] lines = {
			{ "NS", "南北线", "North South Line", "D42E12" }, { "EW", "东西线", "East West Line", "009645" },
			{ "CG", "东西线樟宜机场支线", "EW Changi Airport Branch", "009645" }, { "NE", "东北线", "North East Line", "9900AA" },
			{ "CC", "环线", "Circle Line", "FA9E0D" }, { "CE", "环线滨海湾支线", "Circle Line Extension", "FA9E0D" },
			{ "DT", "滨海市区线", "Downtown Line", "005EC4" }, { "TE", "汤申-东海岸线", "Thomson-East Coast Line", "9D5B25" },
			{ "BP", "武吉班让轻轨", "Bukit Panjang LRT", "748477" }, { "SE", "盛港轻轨东环", "Sengkang LRT East Loop", "748477" },
			{ "SW", "盛港轻轨西环", "Sengkang LRT West Loop", "748477" }, { "PE", "榜鹅轻轨东环", "Punggol LRT East Loop", "748477" },
			{ "PW", "榜鹅轻轨西环", "Punggol LRT West Loop", "748477" } };
	// LRT hub stations (code without number) start the loops
	private static final String[][] hubs = { { "STC", "SE", "SW" }, { "PTC", "PE", "PW" } };

	public void build(String tempDir, JSONObject stopResult, JSONObject stopLocationResult, JSONObject routeResult) {
		new File(tempDir).mkdirs();
		LinkedHashMap stations = new LinkedHashMap(); // name -> {locationId, name, english, lat, lon}
		HashMap lineStations = new HashMap(); // line code -> {order, name}
		Pattern p = Pattern.compile("^(.*) (MRT|LRT) STATION \\(([A-Z0-9 /]+)\\)$");
		Pattern codePattern = Pattern.compile("([A-Z]+)(\\d*)");
		StringBuilder list = new StringBuilder();
		for (String query : new String[] { "MRT STATION", "LRT STATION" }) {
			for (int page = 1, pages = 1; page <= pages && page <= 100; page++) {
				JSONObject result = search(query, page);
				if (result == null) break;
				pages = result.optInt("totalNumPages", 1);
				JSONArray found = result.optJSONArray("results");
				for (int i = 0; found != null && i < found.length(); i++) {
					JSONObject r = found.getJSONObject(i);
					Matcher m = p.matcher(r.optString("SEARCHVAL").trim());
					if (!m.matches() || stations.containsKey(m.group(1))) continue;
					String name = titleCase(m.group(1));
					String[] codes = m.group(3).split("\\s*/\\s*");
					String[] station = { codes[0].trim(), name, name + " (" + m.group(3).trim() + ")",
							r.optString("LATITUDE"), r.optString("LONGITUDE") };
					stations.put(m.group(1), station);
					list.append(station[0] + "," + station[2] + "," + station[3] + "," + station[4] + "\n");
					for (String code : codes) {
						Matcher cm = codePattern.matcher(code.trim());
						if (!cm.matches()) continue;
						if (!cm.group(2).isEmpty()) {
							addStation(lineStations, cm.group(1), Integer.parseInt(cm.group(2)), station);
						}
						for (String[] hub : hubs) {
							if (hub[0].equals(cm.group(1))) {
								addStation(lineStations, hub[1], 0, station);
								addStation(lineStations, hub[2], 0, station);
							}
						}
					}
				}
			}
		}
		FileUtil.writeFile(tempDir + "/stationsmr.csv", list.toString());

		JSONArray locationRows = new JSONArray();
		for (Object value : stations.values()) {
			String[] s = (String[]) value;
			JSONObject row = new JSONObject();
			row.put("id", s[0]);
			row.put("lon", s[4]);
			row.put("name", s[1]);
			row.put("lat", s[3]);
			row.put("english", s[2]);
			locationRows.put(row);
		}
		JSONArray stopRows = new JSONArray();
		JSONArray routeRows = new JSONArray();
		for (String[] line : lines) {
			ArrayList members = (ArrayList) lineStations.get(line[0]);
			if (members == null) continue;
			Collections.sort(members, new Comparator() {
				public int compare(Object a, Object b) {
					return (Integer) ((Object[]) a)[0] - (Integer) ((Object[]) b)[0];
				}
			});
			for (int goBack = 0; goBack < 2; goBack++) {
				for (int k = 0; k < members.size(); k++) {
					String[] s = (String[]) ((Object[]) members.get(goBack == 0 ? k : members.size() - 1 - k))[1];
					JSONObject row = new JSONObject();
					row.put("goBack", goBack + "");
					row.put("seqNo", (k + 1) + "");
					row.put("routeId", line[0]);
					row.put("stationId", s[0] + "_" + goBack);
					row.put("stopLocationId", s[0]);
					row.put("stationNameZh", s[1]);
					row.put("stationEn", s[2]);
					row.put("latitude", s[3]);
					row.put("longitude", s[4]);
					stopRows.put(row);
				}
			}
			String[] first = (String[]) ((Object[]) members.get(0))[1];
			String[] last = (String[]) ((Object[]) members.get(members.size() - 1))[1];
			JSONObject row = new JSONObject();
			row.put("routeId", line[0]);
			row.put("name", line[1] + "@@#" + line[3]);
			row.put("english", line[2] + "@@#" + line[3]);
			row.put("departure", first[1]);
			row.put("destination", last[1]);
			row.put("departureen", first[1]);
			row.put("destinationen", last[1]);
			routeRows.put(row);
		}
		stopResult.put("result", stopRows);
		stopLocationResult.put("result", locationRows);
		routeResult.put("result", routeRows);
	}

	private JSONObject search(String query, int page) {
		try {
			String url = ServerConfig.getUrlPrefix(1) + "www.onemap.gov.sg/api/common/elastic/search?searchVal="
					+ URLEncoder.encode(query, "UTF-8").replace("+", "%20") + "&returnGeom=Y&getAddrDetails=N&pageNum=" + page;
			if (debug) System.out.println("[MRT] Downloading ...." + url);
			String response = new CtbNwfbIdMapBuilder().request(url, "get", null, null, 3);
			return response == null ? null : new JSONObject(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void addStation(HashMap lineStations, String line, int order, String[] station) {
		ArrayList members = (ArrayList) lineStations.get(line);
		if (members == null) {
			members = new ArrayList();
			lineStations.put(line, members);
		}
		members.add(new Object[] { order, station });
	}

	private static String titleCase(String s) {
		StringBuilder sb = new StringBuilder();
		for (String w : s.toLowerCase().split(" ")) {
			if (w.isEmpty()) continue;
			if (sb.length() > 0) sb.append(" ");
			sb.append(Character.toUpperCase(w.charAt(0)) + w.substring(1));
		}
		return sb.toString();
	}
}
