package com.calretro.busquery.apiai;

import com.calretro.busquery.util.FileUtil;

import java.util.HashMap;

//-- API.AI intent ids: the intent name, or the id that the city database's "intentid" file gives for it
public class ApiAiId {

	public static String IntentNearestBus = "NearestBus";
	public static String IntentNearestBusTo = "NearestBusTo";
	public static String IntentNearStop = "NearStop";
	public static String IntentNearestBusRouteTo = "NearestBusRouteTo";
	public static String IntentBusStop = "BusStop";
	public static String IntentBusFromTo = "BusFromTo";
	public static String IntentBusTo = "BusTo";
	public static String IntentNearestBusFromTo = "NearestBusFromTo";
	public static String IntentNearestBusRoute = "NearestBusRoute";
	public static String IntentNearestBusRouteFromTo = "NearestBusRouteFromTo";

	/**
	 * Sets the intent ids for a city database folder: each intent starts as its name and takes the id of
	 * its line "name,id" in the optional file <dbFolder>/intentid (written by ApiAiInfoToDB)
	 * @return false only when the folder name is missing
	 */
	public static synchronized boolean prepareApiAiId(String dbFolder) {
		if (dbFolder == null) {
			return false;
		}
		HashMap ids = new HashMap();
		String[] lines = FileUtil.readLine(dbFolder + "/intentid");
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				int pos = lines[i].lastIndexOf(',');
				if (pos > 0 && !lines[i].substring(pos + 1).trim().isEmpty()) {
					ids.put(lines[i].substring(0, pos).trim(), lines[i].substring(pos + 1).trim());
				}
			}
		}
		IntentNearestBus = intentId(ids, "NearestBus");
		IntentNearestBusTo = intentId(ids, "NearestBusTo");
		IntentNearStop = intentId(ids, "NearStop");
		IntentNearestBusRouteTo = intentId(ids, "NearestBusRouteTo");
		IntentBusStop = intentId(ids, "BusStop");
		IntentBusFromTo = intentId(ids, "BusFromTo");
		IntentBusTo = intentId(ids, "BusTo");
		IntentNearestBusFromTo = intentId(ids, "NearestBusFromTo");
		IntentNearestBusRoute = intentId(ids, "NearestBusRoute");
		IntentNearestBusRouteFromTo = intentId(ids, "NearestBusRouteFromTo");
		return true;
	}

	private static String intentId(HashMap ids, String name) {
		String id = (String) ids.get(name);
		return id != null ? id : name;
	}
}
