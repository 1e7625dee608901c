package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.ApiConfig;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Taipei MRT (operator TRTC, city code tmr) from the MOTC rail API: fills the "result" arrays
 * of the stop, stop location and route JSON that BusDataPreparer2 writes out as DB files.
 * Stop rows carry "@@minutes from the first station" on stopLocationId.
 */
public class TaipeiMrtDataBuilder {
	public boolean debug = false;

	public void build(String tempDir, JSONObject stopResult, JSONObject stopLocationResult, JSONObject routeResult) {
		new File(tempDir).mkdirs();
		MetroDataBuilder builder = new MetroDataBuilder();
		builder.debug = debug;
		String api = ApiConfig.getBaseUrl() + "/Rail/Metro/";
		String query = "/TRTC?$top=100000&$format=JSON";

		String travelFile = tempDir + "/EstimateTimetmr.json";
		builder.fetchFile(api + "S2STravelTime" + query, travelFile);
		builder.loadTravelTimes(travelFile);

		String stationFile = tempDir + "/StopLocationtmr.json";
		builder.fetchFile(api + "Station" + query, stationFile);
		HashMap stations = new HashMap();
		builder.loadStationPositions(stationFile, stations);

		String stopFile = tempDir + "/Stoptmr.json";
		builder.fetchFile(api + "StationOfLine" + query, stopFile);
		JSONObject stops = builder.buildStopRecords("tmr", stopFile, stations);

		String lineFile = tempDir + "/Routetmr.json";
		builder.fetchFile(api + "Line" + query, lineFile);
		JSONObject routes = builder.buildRouteJson("tmr", lineFile);

		putResult(stopResult, stops);
		putResult(stopLocationResult, builder.buildLocationJson(stations));
		putResult(routeResult, routes);
	}

	private static void putResult(JSONObject target, JSONObject source) {
		JSONArray rows = source.optJSONArray("result");
		target.put("result", rows == null ? new JSONArray() : rows);
	}
}
