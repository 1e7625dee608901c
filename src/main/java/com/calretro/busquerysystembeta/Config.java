package com.calretro.busquerysystembeta;

import android.content.Context;
import android.graphics.Color;

import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.KeyManager;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's configuration and shared state: the city the app runs with (read by DBResource.readConfig from the
 * configuration file), the one arrival-time download queue of the screens, the display flags and the switches that
 * the host's settings would tune (plain defaults here), the install source and the city database status.
 */
public class Config {

	// settings slot (RecentFilterNearStopHint) holding the time (ms) until which no banner ads are shown (RewardAdsDialog)
	static final int NOADS_UNTIL_SLOT = 97;

	// the city
	public static ArrayList<String> cityId = new ArrayList<String>();
	public static ArrayList<String> cityName = new ArrayList<String>();
	static ArrayList<String> cityDB = new ArrayList<String>();		// database folders under the files folder, e.g. citydb/buskeelungdb

	// the one arrival-time download queue that the screens feed
	public static DownloadEstimateTime downloadEstimateTime = new DownloadEstimateTime();

	// the app
	public static String pName = "";
	public static String rootPath = null;
	public static String rootWidgetImagePath = null;
	public static String rootWidgetAnimationImagePath = null;
	public static String sn = "";
	public static boolean bValidInstallPackage = false;
	public static boolean bReDownloadDBCompleted = false;
	static String appName = null;
	static String routeCode = null;

	// city database versions on the host (archive name -> version), from the host's settings
	static HashMap hostDBVersion = new HashMap();

	// values that the host's settings would tune
	public static int RefreshTime;
	public static boolean SHOWADS;
	public static String HKCityNameColor;
	public static String airlineId;
	public static String appPath;
	public static String installSrcMsg;
	public static String rootFolder;
	public static boolean bDirectlyReloadDB;
	public static boolean bDisplaySmallFont;
	public static boolean bEnableExtraStopGroup;
	public static boolean bHKSmallCompName;
	public static boolean bHKVerticalEstimateTime;
	public static boolean bShowCustomColorInCarInfo;
	public static boolean bShowGoBackCircleNearStop;
	public static boolean bShowHKArrivalTime;
	public static boolean bShowHKScheduleFromHost;
	public static boolean bShowLocationId;
	public static boolean bShowNextBusTimeOnArrivalBus;
	public static boolean bShowRadioGroupShowOverlay;
	public static boolean bShowRotateProgressBar;
	public static boolean bShowRouteMapAsSchedule;
	public static boolean bShowStopDirection;
	public static int carLogHistoryDays;
	public static boolean enableWalkPathPlanMap;
	public static boolean forceShowGoBackCircleNearStopBoldFace;
	public static boolean forceShowGoBackCircleNearStopFilled;
	public static String forceShowGoBackCircleNearStopColor;
	public static int forceShowGoBackCircleNearStopCircleWidth;
	public static boolean forceUpdateDBSync;
	public static int iForceShowGoBackCircleNearStop;
	public static String nextBusTimeBigStart;
	public static String nextBusTimeBigEnd;
	public static HashMap notificationHintPicture;
	public static ArrayList<String> routeFilterSortByCompanyName;
	public static ArrayList<String> showNearbyAttractionMenu;
	public static String showNextBus;
	static int nearbyAttraction;				// bit n: nearby function n (0 places, 1 street view, 2 direction)
	static String routeScheduleUrlCities;		// cities whose route timetable is a page named by the host
	static boolean bDBDiffStatus;				// the host asks to apply its new database before a job

	static {
		resetConfigParameter(true);
	}

	// back to the defaults; bCity: forget the city too (readConfig reads it again)
	public static void resetConfigParameter(boolean bCity) {
		RefreshTime = 20;
		SHOWADS = true;
		HKCityNameColor = "#888888";
		airlineId = "AIR";
		appPath = "market://details?id=^com.android.vending";
		installSrcMsg = "";
		rootFolder = "";
		bDirectlyReloadDB = true;
		bDisplaySmallFont = false;
		bEnableExtraStopGroup = false;
		bHKSmallCompName = false;
		bHKVerticalEstimateTime = false;
		bShowCustomColorInCarInfo = false;
		bShowGoBackCircleNearStop = true;
		bShowHKArrivalTime = true;
		bShowHKScheduleFromHost = false;
		bShowLocationId = false;
		bShowNextBusTimeOnArrivalBus = true;
		bShowRadioGroupShowOverlay = true;
		bShowRotateProgressBar = false;
		bShowRouteMapAsSchedule = false;
		bShowStopDirection = true;
		carLogHistoryDays = 7;
		enableWalkPathPlanMap = true;
		forceShowGoBackCircleNearStopBoldFace = false;
		forceShowGoBackCircleNearStopFilled = false;
		forceShowGoBackCircleNearStopColor = null;
		forceShowGoBackCircleNearStopCircleWidth = 0;
		forceUpdateDBSync = false;
		iForceShowGoBackCircleNearStop = 0;
		nextBusTimeBigStart = "<big>";
		nextBusTimeBigEnd = "</big>";
		notificationHintPicture = null;
		routeFilterSortByCompanyName = new ArrayList<String>();
		showNearbyAttractionMenu = new ArrayList<String>();
		showNextBus = "1";
		nearbyAttraction = 7;
		routeScheduleUrlCities = "";
		bDBDiffStatus = false;
		if (bCity) {
			cityId = new ArrayList<String>();
			cityName = new ArrayList<String>();
			cityDB = new ArrayList<String>();
		}
	}

	// the MOTC API keys of the data layer: null goes back to its own keys
	public static void enableAPI(String[] keys) {
		KeyManager.setCustomKeys(keys);
	}

	public static void setName(String name) {
		appName = name;
	}

	// the ad unit of the app
	public static void setRouteCode(String code) {
		routeCode = code;
	}

	public static void resetfile() {
		RecentFilterNearStopHint.resetfile();
	}

	public static int getTitleColor(Context context) {
		return Color.parseColor("#55aabb");
	}

	// ---------------- what the city supports

	public static boolean bEnableNearbyAttraction(int nFunction) {
		return (nearbyAttraction & (1 << nFunction)) != 0;
	}

	public static boolean isSupportMainScreenNearbySight() {
		return bEnableNearbyAttraction(0);
	}

	// the name of the city for its weather, null when the city is not the app's
	public static String isSupportGoogleWeather(String cityCode) {
		int index = cityId.indexOf(cityCode);
		if (index < 0 || index >= cityName.size())
			return null;
		return cityName.get(index);
	}

	// the arrival alarm follows a bus by its plate: the Taiwan cities
	public static boolean isSupportBusService(Context context) {
		return cityId.size() > 0 && RouteStopActivity.isTaiwanCity(cityId.get(0));
	}

	public static boolean isRouteScheduleUrlFromServer(String routeId) {
		try {
			return routeScheduleUrlCities.contains(routeId.substring(0, 3));
		} catch (Exception e) {
			return false;
		}
	}

	// Taiwan with Penghu, Kinmen and Matsu
	public static boolean isTaiwanLocation(double latitude, double longitude) {
		return latitude > 21.8 && latitude < 26.4 && longitude > 118.1 && longitude < 122.1;
	}

	// ---------------- ads

	public static boolean bShowADSOnTitlePage(String cityCode) {
		return bShowADSOnTitlePage(cityCode, false);
	}

	public static boolean bShowADSOnTitlePage(String cityCode, boolean bBeforeShow) {
		return cityId.contains(cityCode);
	}

	// false while the ad-free period that a rewarded ad gave lasts
	public static boolean isShowADS(int page) {
		try {
			String until = RecentFilterNearStopHint.readRecentMode(NOADS_UNTIL_SLOT);
			if (until != null && Long.parseLong(until.trim()) > System.currentTimeMillis())
				return false;
		} catch (Exception e) {
		}
		return true;
	}

	public static AdRequest getAdquest() {
		return new AdRequest.Builder().build();
	}

	public static String getNotificationHintPicture(String key) {
		if (notificationHintPicture == null)
			return null;
		return (String) notificationHintPicture.get(key);
	}

	// ---------------- arrival-time downloads

	public static boolean getDownloadComplete() {
		return downloadEstimateTime.getDownloadStatus();
	}

	public static boolean getDownloadComplete(ArrayList stopInfoList) {
		return downloadEstimateTime.getDownloadStatus(stopInfoList);
	}

	// ---------------- the city database

	// the database folders of the city, as ReadBusInfoDB reads them
	public static ArrayList composeDBDiffFolder() {
		ArrayList folders = new ArrayList();
		for (int i = 0; i < cityDB.size(); i++)
			folders.add(rootPath + "/" + cityDB.get(i));
		return folders;
	}

	// the host has a newer database than the one in the files folder
	public static boolean getDBStatus() {
		synchronized (hostDBVersion) {
			for (int i = 0; i < cityDB.size(); i++) {
				String folder = rootPath + "/" + cityDB.get(i);
				String hostVersion = (String) hostDBVersion.get(new File(folder).getName());
				String localVersion = readDBVersion(folder);
				if (hostVersion != null && localVersion != null && !hostVersion.equals(localVersion))
					return true;
			}
		}
		return false;
	}

	public static boolean getDBDiffStatus() {
		return bDBDiffStatus && getDBStatus();
	}

	// the database now loaded is the host's
	public static void clearDBStatus() {
		synchronized (hostDBVersion) {
			for (int i = 0; i < cityDB.size(); i++) {
				String folder = rootPath + "/" + cityDB.get(i);
				String hostVersion = (String) hostDBVersion.get(new File(folder).getName());
				if (hostVersion != null)
					FileUtil.writeFile(folder + ".version", hostVersion);
			}
		}
		bDBDiffStatus = false;
	}

	// the host's version of an archive (ShowEventAndMotcSourceType); a database in the files folder whose version is
	// not known yet came from the host just now
	static void setHostDBVersion(String zip, String version) {
		synchronized (hostDBVersion) {
			hostDBVersion.put(zip, version);
			for (int i = 0; i < cityDB.size(); i++) {
				String folder = rootPath + "/" + cityDB.get(i);
				if (new File(folder).getName().equals(zip) && new File(folder).isDirectory() && readDBVersion(folder) == null)
					FileUtil.writeFile(folder + ".version", version);
			}
		}
	}

	// a database just downloaded into folder (DBResource.initialKernel)
	static void setDBDownloaded(String folder) {
		synchronized (hostDBVersion) {
			String hostVersion = (String) hostDBVersion.get(new File(folder).getName());
			if (hostVersion != null)
				FileUtil.writeFile(folder + ".version", hostVersion);
		}
	}

	static String readDBVersion(String folder) {
		String[] lines = FileUtil.readLine(folder + ".version");
		if (lines == null || lines.length == 0)
			return null;
		return lines[0].trim();
	}
}
