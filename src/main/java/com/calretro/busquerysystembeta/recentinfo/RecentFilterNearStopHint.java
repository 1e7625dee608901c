package com.calretro.busquerysystembeta.recentinfo;

import android.content.Context;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystembeta.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

// The app's small settings files: numbered slots (mode<n>.txt) and the named files of the other
// recentinfo stores, all in the folder "setting" under the app's files folder (Config.rootPath)
public class RecentFilterNearStopHint {

	static final String	SETTING_FOLDER	= "setting";

	// the callers set Config.rootPath first: the settings folder is made under it
	public static void resetfile() {
		try {
			File folder = new File(Config.rootPath + "/" + SETTING_FOLDER);
			if (!folder.exists()) {
				folder.mkdirs();
			}
		} catch (Exception e) {
		}
	}

	// content of slot n, null when it was never written (or deleted)
	public static String readRecentMode(int n) {
		return readFile(slotName(n));
	}

	// slot n as a stream, null when it was never written
	public static InputStream readRecentModeInputStream(Context context, int n) {
		try {
			String root = Config.rootPath;
			if (root == null) {
				root = context.getFilesDir().getAbsolutePath();
			}
			File file = new File(root + "/" + SETTING_FOLDER + "/" + slotName(n));
			if (!file.isFile()) {
				return null;
			}
			return new FileInputStream(file);
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeRecentMode(String data, int n) {
		writeFile(slotName(n), data);
	}

	public static void deleteSettingFile(int n) {
		deleteFile(slotName(n));
	}

	static String slotName(int n) {
		return "mode" + n + ".txt";
	}

	// path of a settings file, null while the files folder is unknown
	static String path(String name) {
		if (Config.rootPath == null) {
			return null;
		}
		return Config.rootPath + "/" + SETTING_FOLDER + "/" + name;
	}

	static synchronized String readFile(String name) {
		String path = path(name);
		if (path == null) {
			return null;
		}
		return FileUtil.read(path, "UTF-8");
	}

	// lines of a settings file, null when it is absent
	static synchronized String[] readLines(String name) {
		String path = path(name);
		if (path == null) {
			return null;
		}
		return FileUtil.readLine(path);
	}

	static synchronized void writeFile(String name, String data) {
		String path = path(name);
		if (path == null) {
			return;
		}
		FileUtil.writeFile(path, data);
	}

	static synchronized void deleteFile(String name) {
		String path = path(name);
		if (path == null) {
			return;
		}
		FileUtil.delete(path, false);
	}
}
