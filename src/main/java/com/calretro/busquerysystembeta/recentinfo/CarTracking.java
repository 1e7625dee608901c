package com.calretro.busquerysystembeta.recentinfo;

import java.util.ArrayList;

// The arrival alarms: file cartracking.txt, one alarm a line "id<TAB>msg<TAB>distance".
// msg is the alarmed stop's key "routeId:plateNum:stopName@@stopId@@visit:lat:lon" (AdaptorCarInfo.composeRouteIdNameLatLon)
// followed by ":" and the distance label ("500公尺", "1.5km", "3站", "3stops"); distance is the number the user chose:
// metres for a distance label, a count of stops for a "站" / "stops" label.
// id is a small number (0, 1, ...); the alarm's notification id is id + 300.
public class CarTracking {

	static final String	FILE_NAME	= "cartracking.txt";

	// the alarms, each {id, msg, distance}; an empty list when there is none
	public static synchronized ArrayList<String[]> readBusArrivalStop() {
		ArrayList<String[]> list = new ArrayList<String[]>();
		String[] lines = RecentFilterNearStopHint.readLines(FILE_NAME);
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				String[] items = lines[i].split("\t");
				if (items.length == 3) {
					list.add(items);
				}
			}
		}
		return list;
	}

	// id of the alarm set for the stop key, null when none is set
	public static synchronized String getNotifyIDByRouteId(String key) {
		ArrayList<String[]> list = readBusArrivalStop();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i)[1].startsWith(key + ":")) {
				return list.get(i)[0];
			}
		}
		return null;
	}

	// sets an alarm (an alarm with the same msg is replaced)
	public static synchronized void add(String msg, String distance) {
		ArrayList<String[]> list = readBusArrivalStop();
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i)[1].equals(msg)) {
				list.remove(i);
			}
		}
		int id = 0;
		boolean used = true;
		while (used) {
			used = false;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i)[0].equals("" + id)) {
					used = true;
					id++;
					break;
				}
			}
		}
		list.add(new String[] { "" + id, msg, distance });
		writeFile(list);
	}

	// removes the alarms of the stop key
	public static synchronized void removePossibleId(String key) {
		ArrayList<String[]> list = readBusArrivalStop();
		boolean removed = false;
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i)[1].startsWith(key + ":")) {
				list.remove(i);
				removed = true;
			}
		}
		if (removed) {
			writeFile(list);
		}
	}

	static void writeFile(ArrayList<String[]> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			String[] items = list.get(i);
			sb.append(items[0]).append("\t").append(items[1]).append("\t").append(items[2]).append("\n");
		}
		RecentFilterNearStopHint.writeFile(FILE_NAME, sb.toString());
	}
}
