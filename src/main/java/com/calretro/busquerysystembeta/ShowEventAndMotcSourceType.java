package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GtfsLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The host's start-up settings (getDownloadParameter.pl, through the data layer's GtfsLoader.getServerInfo):
 * its events ("event": [{zh, en}]), the arrival-time source type of each city ("sourcetype": {citycode: type},
 * set into DownloadEstimateTime) and the versions of the city databases ("citydb": [{citycode, zip, version}]).
 * Downloaded off the UI thread; then the events are shown and MainActivity goes on with its install-source check.
 */
public class ShowEventAndMotcSourceType {

	public static boolean bInitialized = false;
	public static boolean bSourceTypeInitialized = false;
	public static String mCurVersion = BuildConfig.VERSION_NAME;

	public MainActivity mMainActivity = null;

	public void showEventAndSetDownloadSourceType(final Context context, final Activity activity, final int type,
			final String lang, RewardAdsDialog rewardAdsDialog) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONArray events = downloadSettings(type);
				bInitialized = true;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showEvent(activity, events, lang);
						if (mMainActivity != null)
							mMainActivity.checkValidInstallPackageAndStartTimerAds();
					}
				});
			}
		}).start();
	}

	// the source types only (the host's settings without the rest)
	public static void getRouteSourceType(Context context) {
		downloadSettings(2);
	}

	// the host's settings for the app's cities; returns the events (null when none)
	static JSONArray downloadSettings(int type) {
		JSONArray events = null;
		try {
			String cityCode = Config.cityId.size() > 0 ? Config.cityId.get(0) : "";
			JSONObject settings = GtfsLoader.getServerInfo(cityCode, mCurVersion, "", type, Config.cityId, Config.cityId,
					Config.sn, Config.pName, false, "0", "", "");
			if (settings == null || settings.length() == 0)
				return null;

			JSONObject sourceType = settings.optJSONObject("sourcetype");
			if (sourceType != null) {
				for (Iterator it = sourceType.keys(); it.hasNext();) {
					String city = (String) it.next();
					DownloadEstimateTime.setDownloadSourceTypeByCityCode(city, sourceType.getInt(city));
				}
			}
			BusQueryFacade.setOpenRouteKey(settings.optString("openroutekey"));
			bSourceTypeInitialized = true;

			JSONArray cityDB = settings.optJSONArray("citydb");
			if (cityDB != null) {
				for (int i = 0; i < cityDB.length(); i++) {
					JSONObject db = cityDB.getJSONObject(i);
					Config.setHostDBVersion(db.getString("zip"), db.getString("version"));
				}
			}
			events = settings.optJSONArray("event");
		} catch (Exception e) {
		}
		return events;
	}

	static void showEvent(Activity activity, JSONArray events, String lang) {
		try {
			if (events == null || events.length() == 0 || activity.isFinishing())
				return;
			StringBuilder message = new StringBuilder();
			for (int i = 0; i < events.length(); i++) {
				JSONObject event = events.getJSONObject(i);
				if (message.length() > 0)
					message.append("\n\n");
				message.append(Translation.translation(lang, event.optString("zh"), event.optString("en")));
			}
			new AlertDialog.Builder(activity)
					.setTitle(Translation.translation(lang, "公告", "News"))
					.setMessage(message.toString())
					.setPositiveButton(Translation.translation(lang, "確認", "OK"), null)
					.show();
		} catch (Exception e) {
		}
	}

	// the app's session with the host is over: the next start downloads the settings again
	public static void logout() {
		bInitialized = false;
		bSourceTypeInitialized = false;
	}

	// a widget's visit is over: the source types are read again before the next job
	public static void logoutWidget() {
		bSourceTypeInitialized = false;
	}
}
