package com.calretro.busquerysystembeta.recentinfo;

import java.util.ArrayList;

// Favourite trains of TRA / THSR: file favoritetrain<TYPE>.txt (TYPE "TRA" or "THSR"), one entry a line,
// in the order they were added. An entry is the train screen's text for one favourite
// (e.g. a station, or "fromStation-toStation"); it holds no tab or line break.
public class FavoriteTrain {

	public static synchronized ArrayList<String> getFavoriteStopList(String lang, String type) {
		ArrayList<String> list = new ArrayList<String>();
		String[] lines = RecentFilterNearStopHint.readLines(fileName(type));
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				if (!lines[i].trim().isEmpty() && !list.contains(lines[i])) {
					list.add(lines[i]);
				}
			}
		}
		return list;
	}

	public static synchronized void add(String type, String entry) {
		ArrayList<String> list = getFavoriteStopList(null, type);
		if (!list.contains(entry)) {
			list.add(entry);
			writeFile(type, list);
		}
	}

	public static synchronized void remove(String type, String entry) {
		ArrayList<String> list = getFavoriteStopList(null, type);
		if (list.remove(entry)) {
			writeFile(type, list);
		}
	}

	static String fileName(String type) {
		return "favoritetrain" + type.toUpperCase() + ".txt";
	}

	static void writeFile(String type, ArrayList<String> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			sb.append(list.get(i)).append("\n");
		}
		RecentFilterNearStopHint.writeFile(fileName(type), sb.toString());
	}
}
