package com.calretro.busquerysystembeta.recentinfo;

import java.util.ArrayList;

// Route ids (or id prefixes, e.g. "ireDUBL") left out when the city database is loaded:
// file maskedrouteid.txt, one id a line
public class MaskedRouteId {

	// the ids, an empty list when none is masked
	public static synchronized ArrayList<String> readFile() {
		ArrayList<String> list = new ArrayList<String>();
		String[] lines = RecentFilterNearStopHint.readLines("maskedrouteid.txt");
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				String id = lines[i].trim();
				if (!id.isEmpty() && !list.contains(id)) {
					list.add(id);
				}
			}
		}
		return list;
	}

	public static synchronized void add(String routeId) {
		ArrayList<String> list = readFile();
		if (!list.contains(routeId)) {
			list.add(routeId);
			writeFile(list);
		}
	}

	public static synchronized void remove(String routeId) {
		ArrayList<String> list = readFile();
		if (list.remove(routeId)) {
			writeFile(list);
		}
	}

	static void writeFile(ArrayList<String> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			sb.append(list.get(i)).append("\n");
		}
		RecentFilterNearStopHint.writeFile("maskedrouteid.txt", sb.toString());
	}
}
