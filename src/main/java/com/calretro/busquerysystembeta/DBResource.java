package com.calretro.busquerysystembeta;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.GtfsLoader;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystembeta.recentinfo.MaskedRouteId;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystembeta.recentinfo.RecentHpt;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The city and settings the app runs with, its language and name, and the city database (the "kernel"):
 * downloaded from the host on the first start into the app's files folder, then loaded with ReadBusInfoDB.
 * The configuration is settings slot 79 (a city group's, written by MainActivity.changeConfigFile) or else the raw
 * file that R.string.config_file names: lines key=value (lists comma-separated; # starts a comment):
 * cityid, cityname, citydb (database folders under the files folder), appname, appnameen.
 */
public class DBResource {

	static final int CONFIG_SLOT = 79;
	static final int LANGUAGE_SLOT = 30;
	static final int APP_VERSION_SLOT = 98;

	static HashMap readConfigFile(Context context) {
		HashMap config = new HashMap();
		String[] lines = null;
		try {
			InputStream inputStream = RecentFilterNearStopHint.readRecentModeInputStream(context, CONFIG_SLOT);
			if (inputStream != null) {
				lines = FileUtil.readLine(inputStream);
			}
			if (lines == null) {
				String fileName = context.getResources().getString(R.string.config_file);
				lines = FileUtil.readLine(context.getResources().openRawResource(
						context.getResources().getIdentifier(fileName, "raw", context.getPackageName())));
			}
		} catch (Exception e) {
		}
		if (lines == null)
			return config;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			int pos = line.indexOf('=');
			if (line.isEmpty() || line.startsWith("#") || pos <= 0)
				continue;
			config.put(line.substring(0, pos).trim().toLowerCase(), line.substring(pos + 1).trim());
		}
		return config;
	}

	static ArrayList<String> list(String value) {
		ArrayList<String> result = new ArrayList<String>();
		if (value == null)
			return result;
		String[] items = value.split(",");
		for (int i = 0; i < items.length; i++) {
			if (!items[i].trim().isEmpty())
				result.add(items[i].trim());
		}
		return result;
	}

	// true only when the package manager says Google Play installed the app
	static boolean isInstalledFromGooglePlay(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			String installer;
			if (Build.VERSION.SDK_INT >= 30)
				installer = packageManager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
			else
				installer = packageManager.getInstallerPackageName(context.getPackageName());
			return "com.android.vending".equals(installer);
		} catch (Exception e) {
			return false;
		}
	}

	// bReload: read the configuration again even when a city is already set
	public static void readConfig(Context context, boolean bReload) {
		try {
			Config.rootPath = context.getFilesDir().getAbsolutePath();
			Config.pName = context.getPackageName();
			RecentFilterNearStopHint.resetfile();
			Config.bValidInstallPackage = isInstalledFromGooglePlay(context);

			String password = SN.encodeSerial(Config.pName);
			String serial = SN.getSN(password);
			if (serial == null)
				serial = SN.generateSNFile(password);
			if (serial != null)
				Config.sn = serial;

			if (!bReload && Config.cityId.size() > 0)
				return;
			HashMap config = readConfigFile(context);
			Config.cityId = list((String) config.get("cityid"));
			Config.cityName = list((String) config.get("cityname"));
			Config.cityDB = list((String) config.get("citydb"));
		} catch (Exception e) {
		}
	}

	// reads the configuration; true when this app version starts for the first time
	public static boolean readConfigAndNewVersion(Context context) {
		readConfig(context, false);
		try {
			String lastVersion = RecentFilterNearStopHint.readRecentMode(APP_VERSION_SLOT);
			if (lastVersion != null && lastVersion.trim().equals(ShowEventAndMotcSourceType.mCurVersion))
				return false;
			RecentFilterNearStopHint.writeRecentMode(ShowEventAndMotcSourceType.mCurVersion, APP_VERSION_SLOT);
		} catch (Exception e) {
		}
		return true;
	}

	// the user's language (settings slot 30) or the app's; Translation follows it
	public static String getLanguageAndSetTranslationEncoding(Context context) {
		String language = null;
		try {
			language = RecentFilterNearStopHint.readRecentMode(LANGUAGE_SLOT);
		} catch (Exception e) {
		}
		if (language == null || language.trim().isEmpty())
			language = context.getResources().getString(R.string.language);
		language = language.trim();
		Translation.setLanguage(language);
		return language;
	}

	public static String getAppName(Context context, String lang) {
		HashMap config = readConfigFile(context);
		String nameZh = (String) config.get("appname");
		String nameEn = (String) config.get("appnameen");
		if (nameZh != null || nameEn != null)
			return Translation.translation(lang, nameZh != null ? nameZh : nameEn, nameEn != null ? nameEn : nameZh);
		if (Config.appName != null)
			return Config.appName;
		return context.getResources().getString(R.string.app_name);
	}

	// the city database: downloaded from the host when it is not in the files folder yet, then loaded;
	// then the arrival-time queue downloads every Config.RefreshTime seconds
	public static void initialKernel(Context context, String lang) {
		try {
			if (Config.rootPath == null || Config.cityId.size() == 0)
				readConfig(context, false);
			RecentHpt.setHpt();

			ArrayList folders = Config.composeDBDiffFolder();
			for (int i = 0; i < folders.size(); i++) {
				File folder = new File((String) folders.get(i));
				if (folder.isDirectory())
					continue;
				folder.getParentFile().mkdirs();
				if (GtfsLoader.downloadAndUnzip(folder.getName(), folder.getParent()) && folder.isDirectory())
					Config.setDBDownloaded(folder.getPath());
			}

			ArrayList<String> blockRoute = MaskedRouteId.readFile();
			if (blockRoute == null || blockRoute.size() == 0)
				blockRoute = null;
			if (Config.cityId.contains("wil"))
				blockRoute = GetWillingtonBusData.getMaskedRouteIdToday();
			ReadBusInfoDB.initialize(folders, lang, blockRoute);
			for (int i = 0; i < 200 && !ReadBusInfoDB.isInitialized(); i++)
				Thread.sleep(100);

			if (Config.downloadEstimateTime.bDownloadThreadTerminated)
				Config.downloadEstimateTime.scheduleDownloadArrivalInfo(Config.cityId.get(0), Config.rootPath + "/eta",
						Config.RefreshTime);
		} catch (Exception e) {
		}
	}
}
