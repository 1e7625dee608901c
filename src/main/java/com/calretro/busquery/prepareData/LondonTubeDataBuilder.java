package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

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

	public boolean fetchEstimates(String id, HashMap queue, Object lock) {
		return ArrivalCalculator.fetchEach(id, queue, lock, this::fetchStop);
	}

	private boolean fetchStop(String queueId) {
		try {
			String[] parts = queueId.split("&");
			String direction = parts[2].endsWith("_1") ? "inbound" : "outbound";
			lastUrl = CsvLineParser.tflRoot() + "Line/" + parts[0].substring(3) + "/Arrivals/" + parts[1].substring(3);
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
			ArrivalCalculator.storeArrivals(parts[0], parts[2], rows, debug);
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
			JSONArray lines = new JSONArray(load(CsvLineParser.tflRoot() + "Line/Mode/tube", tempDir + "/tubelines.json"));
			HashSet locationIds = new HashSet();
			for (int i = 0; i < lines.length(); i++) {
				String lineId = lines.getJSONObject(i).getString("id");
				String name = lines.getJSONObject(i).optString("name", lineId);
				String departure = "", destination = "";
				for (int goBack = 0; goBack < 2; goBack++) {
					String way = (goBack == 0) ? "outbound" : "inbound";
					String sequence = load(CsvLineParser.tflRoot() + "Line/" + lineId + "/Route/Sequence/" + way,
							tempDir + "/tube_" + lineId + "_" + way + ".json");
					if (sequence == null) throw new IllegalStateException("no route sequence for " + lineId + " " + way);
					JSONArray points = CsvLineParser.longestSequence(sequence);
					for (int j = 0; j < points.length(); j++) {
						JSONObject p = points.getJSONObject(j);
						String code = p.getString("id");
						String stopName = shortName(p.getString("name"));
						stops.put(BusDataPreparer4.stopRow(goBack, j + 1, lineId, code));
						if (locationIds.add(code)) {
							locations.put(BusDataPreparer4.locationRow(code, stopName, stopName, p.get("lat").toString(), p.get("lon").toString()));
						}
						if (goBack == 0 && j == 0) departure = stopName;
						if (goBack == 0 && j == points.length() - 1) destination = stopName;
					}
				}
				routes.put(BusDataPreparer4.routeRow(lineId, name, departure, destination));
			}
		} catch (Exception e) {
			e.printStackTrace();
			locations = new JSONArray();
			stops = new JSONArray();
			routes = new JSONArray();
		}
		stopLocation.put("result", locations);
		stop.put("result", stops);
		route.put("result", routes);
	}

	// "Baker Street Underground Station" -> "Baker Street"
	private static String shortName(String name) {
		return name.replace(" Underground Station", "").replace(",", " ").trim();
	}

	// download and keep a copy in file
	private String load(String url, String file) {
		String answer = download(url);
		if (answer != null) FileUtil.writeFile(file, answer);
		return answer;
	}

	private static String clock(long ms) {
		return ArrivalCalculator.clock(ms / 1000, "Europe/London");
	}

	private String download(String urlStr) {
		return ArrivalCalculator.download(urlStr, 8000, 8000, debug, "Accept", "application/json");
	}
}
