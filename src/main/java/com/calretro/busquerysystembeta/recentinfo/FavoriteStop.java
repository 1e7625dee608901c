package com.calretro.busquerysystembeta.recentinfo;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystembeta.R;
import com.calretro.busquerysystembeta.WidgetFavoriteStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

// Favourite stops, in folders.
// favoritestop.txt: one favourite a line "key<TAB>value<TAB>folder" (folder "" = no folder), in the order added:
//   a route at a stop:  key "stopId:routeId",           value stopLocationId
//   a whole stop group: key "STOPNAME:stopName:lang",   value "stopLocationId@@lat@@lon@@routeName^^routeName..."
// favoritestopfolder.txt: one folder a line "folder<TAB>chinese name<TAB>english name" (folder: "1", "2", ...)
// favoritestopextrainfo.txt: for the "stopId:routeId" favourites, "key<TAB>routeName<TAB>stopName<TAB>goBack<TAB>sequenceNo",
//   so that the widget can show them before the city database is loaded
public class FavoriteStop {

	static final String	FILE_NAME		= "favoritestop.txt";
	static final String	FOLDER_FILE		= "favoritestopfolder.txt";
	static final String	EXTRA_INFO_FILE	= "favoritestopextrainfo.txt";

	public static class FavoriteStopFolderInfo {
		String	folder;
		String	chinese;
		String	english;

		public FavoriteStopFolderInfo(String folder, String chinese, String english) {
			this.folder = folder;
			this.chinese = chinese;
			this.english = english;
		}

		public String getFolder() {
			return folder;
		}

		public String getChinese() {
			return chinese;
		}

		public String getEnglish() {
			return english;
		}
	}

	// every favourite (all folders): key -> value, in the order added
	public static HashMap<String, String> readFavoriteStop() {
		return readFavoriteStop(null);
	}

	// the favourites of one folder ("" = those in no folder; null = all)
	public static synchronized HashMap<String, String> readFavoriteStop(String folder) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		String[] lines = RecentFilterNearStopHint.readLines(FILE_NAME);
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				String[] items = lines[i].split("\t", -1);
				if (items.length < 3 || items[0].isEmpty()) {
					continue;
				}
				if (folder == null || folder.equals(items[2])) {
					map.put(items[0], items[1]);
				}
			}
		}
		return map;
	}

	// adds a favourite in no folder
	public static void add(String key, String value) {
		add(key, value, "");
	}

	// adds a favourite to a folder (a favourite is in one folder: adding it again moves it)
	public static synchronized void add(String key, String value, String folder) {
		ArrayList<String[]> rows = readRows();
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (rows.get(i)[0].equals(key)) {
				rows.remove(i);
			}
		}
		rows.add(new String[] { key, value, folder == null ? "" : folder });
		writeRows(rows);
	}

	public static synchronized void remove(String key) {
		ArrayList<String[]> rows = readRows();
		boolean removed = false;
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (rows.get(i)[0].equals(key)) {
				rows.remove(i);
				removed = true;
			}
		}
		if (removed) {
			writeRows(rows);
		}
	}

	static ArrayList<String[]> readRows() {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		String[] lines = RecentFilterNearStopHint.readLines(FILE_NAME);
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				String[] items = lines[i].split("\t", -1);
				if (items.length >= 3 && !items[0].isEmpty()) {
					rows.add(new String[] { items[0], items[1], items[2] });
				}
			}
		}
		return rows;
	}

	static void writeRows(ArrayList<String[]> rows) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.size(); i++) {
			String[] row = rows.get(i);
			sb.append(row[0]).append("\t").append(row[1]).append("\t").append(row[2]).append("\n");
		}
		RecentFilterNearStopHint.writeFile(FILE_NAME, sb.toString());
	}

	// the folders, in the order made
	public static synchronized ArrayList<FavoriteStopFolderInfo> getFolder() {
		ArrayList<FavoriteStopFolderInfo> folders = new ArrayList<FavoriteStopFolderInfo>();
		String[] lines = RecentFilterNearStopHint.readLines(FOLDER_FILE);
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				String[] items = lines[i].split("\t", -1);
				if (items.length >= 3 && !items[0].isEmpty()) {
					folders.add(new FavoriteStopFolderInfo(items[0], items[1], items[2]));
				}
			}
		}
		return folders;
	}

	// makes a folder; returns its name ("1", "2", ...) for add(key, value, folder)
	public static synchronized String addFolder(String chinese, String english) {
		ArrayList<FavoriteStopFolderInfo> folders = getFolder();
		int max = 0;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < folders.size(); i++) {
			FavoriteStopFolderInfo f = folders.get(i);
			try {
				max = Math.max(max, Integer.parseInt(f.folder));
			} catch (Exception e) {
			}
			sb.append(f.folder).append("\t").append(f.chinese).append("\t").append(f.english).append("\n");
		}
		String folder = "" + (max + 1);
		sb.append(folder).append("\t").append(chinese.replace("\t", " ")).append("\t").append(english.replace("\t", " ")).append("\n");
		RecentFilterNearStopHint.writeFile(FOLDER_FILE, sb.toString());
		return folder;
	}

	// the widget's information of the "stopId:routeId" favourites: key -> "routeName@@stopName@@goBack@@sequenceNo"
	public static synchronized HashMap<String, String> readExtraInfoMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		String[] lines = RecentFilterNearStopHint.readLines(EXTRA_INFO_FILE);
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				String[] items = lines[i].split("\t", -1);
				if (items.length >= 5) {
					map.put(items[0], items[1] + "@@" + items[2] + "@@" + items[3] + "@@" + items[4]);
				}
			}
		}
		return map;
	}

	// rewrites favoritestopextrainfo.txt from the loaded city database when it does not match the favourites
	public static synchronized void checkAndCreatExtraInfoMapFile() {
		try {
			if (!ReadBusInfoDB.isInitialized()) {
				return;
			}
			HashMap<String, String> favorite = readFavoriteStop();
			HashMap<String, String> extraInfo = readExtraInfoMap();
			boolean bMatch = true;
			int count = 0;
			for (String key : favorite.keySet()) {
				if (key.startsWith("STOPNAME:")) {
					continue;
				}
				count++;
				if (!extraInfo.containsKey(key)) {
					bMatch = false;
				}
			}
			if (bMatch && count == extraInfo.size()) {
				return;
			}

			StringBuilder sb = new StringBuilder();
			for (String key : favorite.keySet()) {
				if (key.startsWith("STOPNAME:")) {
					continue;
				}
				int pos = key.indexOf(':');
				if (pos <= 0) {
					continue;
				}
				String stopId = key.substring(0, pos);
				String routeId = key.substring(pos + 1);
				StopInfo stopInfo = findStopInfo(routeId, stopId, favorite.get(key));
				if (stopInfo == null) {
					continue;
				}
				String routeName = ReadBusInfoDB.getRouteName(routeId);
				sb.append(key).append("\t").append(routeName == null ? "" : routeName).append("\t").append(stopInfo.name())
						.append("\t").append(stopInfo.goBack).append("\t").append(stopInfo.sequenceNo).append("\n");
			}
			RecentFilterNearStopHint.writeFile(EXTRA_INFO_FILE, sb.toString());
		} catch (Exception e) {
		}
	}

	static StopInfo findStopInfo(String routeId, String stopId, String stopLocationId) {
		ArrayList<StopInfo> list = null;
		if (stopLocationId != null) {
			list = ReadStopInfo.getStopInfoByStopLocationId(stopLocationId);
		}
		if (list == null) {
			list = ReadStopInfo.getStopInfoByRouteId(routeId);
		}
		if (list == null) {
			return null;
		}
		for (int i = 0; i < list.size(); i++) {
			StopInfo st = list.get(i);
			if (st.routeId.equals(routeId) && st.stopId.equals(stopId)) {
				return st;
			}
		}
		return null;
	}

	public static boolean getFavoriteStopWidgetExist(Context context) {
		try {
			int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetFavoriteStop.class));
			return ids != null && ids.length > 0;
		} catch (Exception e) {
			return false;
		}
	}

	// the favourites widgets reload their list and layout
	public static void updateFavoriteStopWidget(Context context) {
		try {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetFavoriteStop.class));
			if (ids == null || ids.length == 0) {
				return;
			}
			appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.widgetContent);

			Intent intent = new Intent(context, WidgetFavoriteStop.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			context.sendBroadcast(intent);
		} catch (Exception e) {
		}
	}
}
