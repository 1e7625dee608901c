package com.calretro.busquery.train;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.prepareData.GtfsLoader;
import com.calretro.busquery.prepareData.RemoteFetcher;
import com.calretro.busquery.util.ApiConfig;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

// Real-time flight schedules (MOTC FIDS departures of an airport), from MOTC or, when
// downloadMOTCAirFromHost is set, from the host's copy (downloadServerData type "air").
public class FlightScheduleDownloader {
	public static boolean downloadMOTCAirFromHost = false;
	private static HashSet realtimeOff = new HashSet();

	// Today's flights from the origin airport to the destination airport (IATA codes), as the FIDS rows
	// {FlightNumber, AirlineID, DepartureAirportID, ArrivalAirportID, ScheduleDepartureTime,
	// EstimatedDepartureTime, ActualDepartureTime, DepartureRemark, ...}, by schedule departure time.
	// Empty when real-time download is switched off for the type or the origin airport.
	public static ArrayList downloadRealtimeFlightSchedule(String origin, String destination, String encodedType) {
		ArrayList flights = new ArrayList();
		if (origin == null || destination == null) return flights;
		if (realtimeOff.contains(origin.toUpperCase()) || (encodedType != null && realtimeOff.contains(encodedType.toUpperCase())))
			return flights;
		String jsonResult = null;
		try {
			if (downloadMOTCAirFromHost) {
				ReadBusInfoDB.log("Download MOTC Air from Host");
				jsonResult = GtfsLoader.downloadServerData("air", origin);
			} else {
				String filter = URLEncoder.encode("ArrivalAirportID eq '" + destination + "'", "UTF-8");
				String url = ApiConfig.getBaseUrl() + "/Air/FIDS/Airport/Departure/" + origin + "?$filter=" + filter + "&$top=1000&$format=JSON";
				RemoteFetcher rc = new RemoteFetcher();
				jsonResult = rc.fetch(url, "", 1);
			}
		} catch (Exception e) {
		}
		if (jsonResult == null) return flights;
		try {
			JSONArray rows = new JSONArray(jsonResult);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				if (origin.equalsIgnoreCase(row.optString("DepartureAirportID", origin)) == false) continue;
				if (destination.equalsIgnoreCase(row.optString("ArrivalAirportID")) == false) continue;
				flights.add(row);
			}
		} catch (Exception e) {
		}
		Collections.sort(flights, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject left, JSONObject right) {
				return left.optString("ScheduleDepartureTime").compareTo(right.optString("ScheduleDepartureTime"));
			}
		});
		return flights;
	}

	// Switches real-time flights on/off for a type or airport code (a comma list is accepted); on by default
	public static void setDownloadRealtimeFlightFlag(String id, boolean value) {
		if (id == null) return;
		String items[] = id.split(",");
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim().toUpperCase();
			if (item.isEmpty()) continue;
			if (value)
				realtimeOff.remove(item);
			else
				realtimeOff.add(item);
		}
	}
}
