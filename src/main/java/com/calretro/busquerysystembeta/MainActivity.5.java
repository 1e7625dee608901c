package com.calretro.busquerysystembeta;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquerysystembeta.gps.GPSTracker;
import com.calretro.busquerysystembeta.nearby.NearbyTypes;
import com.calretro.busquerysystembeta.recentinfo.MaskedRouteId;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystembeta.traininfo.TrainActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import java.util.ArrayList;
import java.util.Iterator;

public class MainActivity extends Activity implements OnMapsSdkInitializedCallback {

	static Activity activity;
	public static double latitude;
	public static double longitude;
	public static double simulatedLat;
	public static double simulatedLog;
	public static boolean mUseSimulatedMyLocation;

	private TextView tvAddress;
	private GPSTracker gps = null;
	private static boolean bNewVersion;
	public boolean bSpeedCameraDetectionOpen = false;
	static Context context;
	private long lastGetGPSTime = 0;

	private String mLanguage = "Zh_tw";
	private boolean bBusyCheckAndDownload = false;

	int IPAGE = 30;
	boolean mAdsShowed = false;

	boolean mEarlyShowAds = false;

	ProgressDialog barProgressDialog;
	ProgressDialog barProgressDialogMain;

	boolean isNearbyAttraction = false;

	int[] nearbyFuncIndexDefault;
	int[] nearbyIconDefault;

	public static Context getContext() {
		return context;
	}

	public static Activity getActivity() {
		return activity;
	}

	public boolean bResetForm;

	public void showPosition() {
		if (tvAddress == null)
			return;

		FontFace.setFont(mLanguage, context, tvAddress);

		if (gps == null || gps.canGetLocation() == false) {
			tvAddress.setText(Translation.translation("GPS裝置未開啟,無法定位!"));

		} else {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		}
	}

	public void initial() {

		try {
			initialLocationService();

			bNewVersion = DBResource.readConfigAndNewVersion(context);

			// loading progress bar
			try {
				barProgressDialogMain = ProgressDialog
						.show(MainActivity.this, null, null, true);
				barProgressDialogMain.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				barProgressDialogMain.setContentView(R.layout.progress_bar);
			} catch (Exception e) {
			}

			new Thread(new Runnable() {
				@Override
				public void run() {

					DBResource.initialKernel(MainActivity.context, mLanguage);

					// Cancel the progress bar
					try {
						if (barProgressDialogMain != null
								&& barProgressDialogMain.isShowing()) {
							barProgressDialogMain.dismiss();
						}
					} catch (Exception e) {
					}

					startShowFavoriteStop();
				}
			}).start();
		} catch (Exception e) {
		}
	}

	public void doClickTrainScheduleJob(String trainType) {

		try {
			// Cancel the progress bar
			if (barProgressDialog != null && barProgressDialog.isShowing()) {
				barProgressDialog.dismiss();
			}
		} catch (Exception e) {
		}

		if (ShowEventAndMotcSourceType.bInitialized == false) {
			new WaitForHostMonsterInitialTask(trainType).execute("OK");
			return;
		}

		doClickTrainScheduleJobInside(trainType);
	}

	public void doClickTrainScheduleJobInside(String trainType) {
		if (Config.bValidInstallPackage == false) {
			return;
		}

		if (!AgeSignalManager.isVerifiedAgeUser()) {
			return;
		}

		if (trainType.equals("FAVORITETRAIN")) {
			showFavoriteStop();
			return;
		}

		reGetGPS();

		Intent trainIntent = new Intent(MainActivity.context, TrainActivity.class);
		trainIntent.putExtra("TRAILTYPE", trainType);
		trainIntent.putExtra("Language", mLanguage);
		trainIntent.putExtra("lagitude", latitude);
		trainIntent.putExtra("logitude", longitude);
		startActivity(trainIntent);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 101: {
			try {
				int deniedGrantCount = grantResults.length;
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
						deniedGrantCount--;
				}

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && deniedGrantCount == 0) {
					// locate current location
					gps = new GPSTracker(context, null);
				}
			} catch (Exception e) {
			}
			break;
		}
		}
	}

	public void initialLocationService() {
		try {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// Permission is not granted

			} else {
				// locate current location
				gps = new GPSTracker(this, null);
			}
		} catch (Exception e) {
		}

	}

	public void doClickJobInsideInside(int type) {

		if (Config.bValidInstallPackage == false) {
			return;
		}

		if (!AgeSignalManager.isVerifiedAgeUser()) {
			return;
		}

		Intent intent;
		ArrayList<String> query;
		if (type == 0) {
			query = DefaultIntention.getDefautIntention("最近一班公車何時來",
					"NearestBus");
			reGetGPS();
			performQuery(query, 1);
		} else if (type == 1) {
			query = DefaultIntention.getDefautIntention("附近有什麼公車站牌",
					"NearStop");
			reGetGPS();
			performQuery(query, 1);
		} else if (type == 2) {
			try {
				if (Config.cityId.get(0).equals("any"))
					reGetGPS();
			} catch (Exception ex) {

			}

			intent = new Intent(MainActivity.context, RouteInputActivity.class);
			intent.putExtra("lagitude", latitude);
			intent.putExtra("logitude", longitude);
			intent.putExtra("Language", mLanguage);
			startActivityForResult(intent, 4);

		} else if (type == 3) {// favorite line

			showFavoriteStop();

		} else if (type == 4) {

			reGetGPS();
			showNearbyStop();

		} else if (type == 21) {

			reGetGPS();

			String myLocation = Translation.translation(mLanguage, "目前位置",
					"MyLocation");
			ShowDetailInfo.showNearbyBusPositionInfo(MainActivity.context,
					mLanguage, myLocation, latitude, longitude, false);

		} else if (type == 22) {

			reGetGPS();

			ShowDetailInfo.showLocationRoute(activity, MainActivity.context,
					mLanguage, "", latitude, longitude, null, null);

		} else if (type == 23) {

			if (!isNearbyAttraction
					&& (Config.cityId == null
							|| Config.cityId.size() <= 0 || !Config.showNearbyAttractionMenu.contains(Config.cityId.get(0)))) {

				reGetGPS();

				if (!AgeSignalManager.showIsVerifiedFunction(
						MainActivity.context, mLanguage)) {

					return;

				}

				nearbySight(null, 1000);
			} else {
				clickMainSubFunc(13);
			}
		} else if (type == 24) {

			clickMainSubFunc(13);

		} else if (type == 25) {

			try {

				reGetGPS();

				intent = new Intent(MainActivity.context,
						RouteInputActivity.class);
				intent.putExtra("TAIWANTRIP", "1");
				intent.putExtra("lagitude", latitude);
				intent.putExtra("logitude", longitude);
				intent.putExtra("Language", mLanguage);
				startActivityForResult(intent, 4);

			} catch (Exception ex) {

			}

		} else if (type == 303) {

			reGetGPS();

			String myLocation = Translation.translation(mLanguage, "目前位置",
					"MyLocation");
			ShowDetailInfo.showNearbyBikeInfo(MainActivity.context, mLanguage, myLocation,
					latitude, longitude);

		} else if (type == 305) {

			reGetGPS();

			String myLocation = Translation.translation(mLanguage, "目前位置",
					"MyLocation");
			ShowDetailInfo.showNearbyTrafficInfo(MainActivity.context, mLanguage,
					myLocation, latitude, longitude);

		} else if (type == 307) {

			reGetGPS();

			ShowDetailInfo.showNearbyInfoOnMap(MainActivity.context,
					NearbyTypes.trafficIndex, mLanguage,
					Translation.translation(mLanguage, "目前位置", "MyLocation"),
					latitude, longitude, 10000,
					Translation.translation(mLanguage,
							"移動或縮放地圖再點選一個攝影機", "Scale or move the map and click a camera"));

		} else if (type == 309) {

			reGetGPS();
			String myLocation = Translation.translation(mLanguage, "目前位置",
					"MyLocation");
			ShowDetailInfo.showNearbyTaxiStandInfo(MainActivity.context, mLanguage,
					myLocation, latitude, longitude);

		} else if (type == 310) {

			reGetGPS();

			nearbySight(
					NearbyTypes.AllTypeName[NearbyTypes.maskIndex],
					7000);

		} else if (type == 313) {

			reGetGPS();

			if (!AgeSignalManager.showIsVerifiedFunction(
					MainActivity.context, mLanguage)) {

				return;

			}

			showNearbyAttractionMenu(nearbyFuncIndexDefault, nearbyIconDefault, null, null);

		} else if (type == 312) {

			ShowDetailInfo.showWeather(MainActivity.context, mLanguage,
					Config.cityId.get(0));

		}

	}

	public static void reloadDB(String cityId) {

		try {
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();

			ArrayList<String> blockRoute = MaskedRouteId.readFile();
			if (blockRoute == null || blockRoute.size() == 0)
				blockRoute = null;

			if (Config.cityId.contains("wil")) {
				blockRoute = GetWillingtonBusData.getMaskedRouteIdToday();
			}

			ReadBusInfoDB.initialize(
					Config.composeDBDiffFolder(), cityId,
					blockRoute);

			// wait for the database to finish loading, up to 1000 polls
			int counter = 0;
			while (ReadBusInfoDB.isInitialized() == false) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				counter++;

				if (counter >= 1000)
					break;

			}

			Config.clearDBStatus();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void checkAndDownloadNewDBTaskSync(int type) {

		if (Config.getDBStatus()) {
			if (bBusyCheckAndDownload)
				return;

			bBusyCheckAndDownload = true;
			new DownloadNewDBTask(type).execute();
		} else {
			doClickJobInside(type);
		}
	}

	public void checkAndDownloadNewDB() {

		if (Config.getDBStatus()) {
			SettingActivity settingActivity = new SettingActivity();
			settingActivity.SetLanguage(mLanguage);
			settingActivity.downloadBusDBInSilentMode();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// change system language
		if (requestCode == 6) { // changing language
			Boolean changed = false;

			if (data != null) {
				String dataString = data.getStringExtra("Language");
				if (dataString != null && dataString.equals("1")) {
					changed = true;
				}
			}

			if (changed) {

				if (mLanguage.equals("En"))
					mLanguage = "Zh_tw";
				else
					mLanguage = "En";

				RecentFilterNearStopHint.writeRecentMode(mLanguage, 30);
				ReadBusInfoDB.bInitialized = false;

				startSupervisedActivity();

			} else {
				this.finish();
			}

		} else if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				ArrayList<String> results = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				Iterator<String> iterator = results.iterator();
				String thingsYouSaid = iterator.hasNext() ? "" + iterator.next() : "";

				// using Toast to show the result
				ToastCompat.makeText(context, thingsYouSaid, Toast.LENGTH_LONG)
						.show();

				if (results.size() > 0) {
					ArrayList<String> query = new ArrayList<String>();
					query.add(results.get(0));
					reGetGPS();
					performQuery(query, 0);
				}
			}
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				String searchText = data.getStringExtra("query");
				ArrayList<String> query = new ArrayList<String>();
				query.add(searchText);
				performQuery(query, 0);
			}
		}

	}

	public void performQuery(ArrayList<String> query, int showMPQDialog) {

		if (gps != null && gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		}

		QueryTask currT = new QueryTask();
		currT.doQuery(MainActivity.context, activity, showMPQDialog,
				query.toString(), latitude, longitude, mLanguage);

	}

	public void reGetGPSNow() {

		lastGetGPSTime = System.currentTimeMillis();

		if (gps != null)
			gps.stopUsingGPS();

		if (tvAddress != null)
			tvAddress.setText("定位中");

		gps = new GPSTracker(this, null);

		new GetGPSTask().execute();

	}

	public void reGetGPSNowPostTask() {
		try {
			if (MainActivity.mUseSimulatedMyLocation)
				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation,
						MainActivity.simulatedLat, MainActivity.simulatedLog);

			if (gps != null && gps.canGetLocation()) {
				latitude = gps.getLatitude();
				longitude = gps.getLongitude();
			} else {
				latitude = 0.0;
				longitude = 0.0;
			}

			// locate current location
			showPosition();

			if (gps == null || gps.canGetLocation() == false) {

				ToastCompat.makeText(this, Translation.translation("GPS裝置未開啟,無法定位!"), Toast.LENGTH_SHORT)
						.show();

			}

			// if using the indoor gps, show the message
			if (gps != null && gps.getLocationType() == 1) {
				if (mLanguage.equals("En"))
					ToastCompat
							.makeText(this, "Note: Indoor GPS accuracy is not good", Toast.LENGTH_SHORT)
							.show();
				else
					ToastCompat
							.makeText(
									this,
									Translation.translation("請注意,若在室內定位會比較不準確"), Toast.LENGTH_SHORT)
							.show();
			}

			if (gps != null && bSpeedCameraDetectionOpen == false) {
				gps.stopUsingGPS();
				gps = null;
			}

		} catch (Exception ex) {

		}

	}

	// refresh the current location, at most once every 30 seconds
	public void reGetGPS() {

		try {
			long nowT = System.currentTimeMillis();

			if (lastGetGPSTime != 0 && nowT - lastGetGPSTime < 30 * 1000) // within 30 seconds, no new fix
				return;

			lastGetGPSTime = nowT;

			if (gps != null)
				gps.stopUsingGPS();

			if (tvAddress != null)
				tvAddress.setText("定位中");

			gps = new GPSTracker(this, null);

			if (MainActivity.mUseSimulatedMyLocation)
				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation,
						MainActivity.simulatedLat, MainActivity.simulatedLog);

			if (gps != null && gps.canGetLocation()) {
				latitude = gps.getLatitude();
				longitude = gps.getLongitude();
			} else {
				latitude = 0.0;
				longitude = 0.0;
			}

			// locate current location
			showPosition();

			if (gps == null || gps.canGetLocation() == false) {

				if (mLanguage.equals("En"))
					ToastCompat.makeText(this,
							Translation.translation("GPS device not opened!"),
							Toast.LENGTH_SHORT).show();
				else
					ToastCompat.makeText(this,
							Translation.translation("GPS裝置未開啟,無法定位!"), Toast.LENGTH_SHORT)
							.show();

			}

			if (gps != null && bSpeedCameraDetectionOpen == false) {
				gps.stopUsingGPS();
				gps = null;
			}

			if (isNearbyAttraction && !Config.isTaiwanLocation(latitude, longitude)) {
				// warn that the location is outside Taiwan
				locationAler();

				// fall back to a default position in Taipei
				latitude = 25.058349744920147;
				longitude = 121.5220965416995;

			}

		} catch (Exception ex) {

		}
	}

	public void initialGPSandAds() {

		if (mEarlyShowAds == false)
			showADS();

		GPSInitial();
	}

	public void GPSInitial() {

		if (tvAddress != null)
			tvAddress.setText("");
	}

	public void hideAds() {

		try {
			if (!(Config.bShowADSOnTitlePage(Config.cityId.get(0), true)
					&& Config.isShowADS(IPAGE)
					&& this.getResources().getString(R.string.showads)
							.equals("1") && Config.SHOWADS)) {

				try {
					RelativeLayout ablayout = (RelativeLayout) this
							.findViewById(R.id.rlAdviewText);
					ablayout.setVisibility(View.GONE);
				} catch (Exception adex) {

				}
				AdView adView = (AdView) this.findViewById(R.id.adView);
				adView.setVisibility(View.GONE);
			}
		} catch (Exception ex) {

		}

	}

	public void showADS() {
		try {
			ShowDetailInfo.adjustLayoutHeightForBannerAds(this, this, (LinearLayout) this.findViewById(R.id.llAdviewText));
		} catch (Exception ex) {

		}

		try {
			if (bResetForm
					|| !(Config.bShowADSOnTitlePage(Config.cityId.get(0))
							&& Config.isShowADS(IPAGE)
							&& this.getResources().getString(R.string.showads)
									.equals("1") && Config.SHOWADS)) {

				try {
					RelativeLayout ablayout = (RelativeLayout) this
							.findViewById(R.id.rlAdviewText);
					ablayout.setVisibility(View.GONE);
				} catch (Exception adex) {

				}

				AdView adView = (AdView) this.findViewById(R.id.adView);
				adView.setVisibility(View.GONE);

			} else {

				if (!mAdsShowed) {
					AdView adView = (AdView) this.findViewById(R.id.adView);
					AdRequest ar = Config.getAdquest();
					adView.loadAd(ar);
					mAdsShowed = true;
				}

			}
		} catch (Exception ex) {

		}

	}

	public void askForRating() {
		if (Config.appPath == null || Config.appPath.isEmpty()) {
			finish();
			return;
		}

		// using recent mode to save count
		String value = RecentFilterNearStopHint
				.readRecentMode(90);
		int count = 0;
		try {
			if (value != null)
				count = Integer.parseInt(value);

			count++;

			RecentFilterNearStopHint.writeRecentMode("" + count,
					90);

		} catch (Exception ex) {
			try {
				RecentFilterNearStopHint.writeRecentMode("6",
						90);
			} catch (Exception h) {

			}

		}

		if (count == 15 || count == 5 || count == 30 || count==50 || count == 100 || count == 200 || count == 300)
			AskForRating(count);
		else
			finish();

	}

	private void AskForRating(int count) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String TITLE = "";
		String MESSAGE = "";
		String PositiveButtonText = "";
		String NegativeButtonText = "";
		if (mLanguage.equals("En")) {
			TITLE = "App Rating/Review";
			PositiveButtonText = "Go Ahead";
			NegativeButtonText = "Later";
			MESSAGE = "Thank you for using this App. We invite you to leave your rating or review on the Play Store to help more people learn about this App.";

		} else {
			TITLE = Translation.translation("APP評分/評論");
			PositiveButtonText = Translation.translation("前往評分");
			NegativeButtonText = Translation.translation("現在先不用");
			MESSAGE = Translation.translation("謝謝您使用本APP，我們邀請您在Play商店留下您的評分或體驗，幫助更多人了解這個APP");
		}
		builder.setTitle(TITLE);
		// appPath holds store URL^store package^Chinese message^English message
		String[] acts = Config.appPath.split("\\^");
		if (acts.length == 4) {
			String cheM = acts[2];
			String engM = acts[3];
			MESSAGE = Translation.translation(mLanguage, cheM, engM);
		}
		builder.setMessage(MESSAGE);
		builder.setPositiveButton(PositiveButtonText,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// open the store page, then close the app

						if (Config.appPath == null || Config.appPath.isEmpty())
							return;

						try {
							String[] acts = Config.appPath.split("\\^");
							if (acts.length < 2)
								return;

							Uri uri = Uri.parse(acts[0] + getPackageName());
							Intent myoutInt = new Intent(Intent.ACTION_VIEW);
							myoutInt.setData(uri);
							myoutInt.setPackage(acts[1]);
							MainActivity.context.startActivity(myoutInt);
						} catch (Exception e) {
						}

						finish();
					}
				});
		builder.setNegativeButton(NegativeButtonText,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				});
		builder.show();
	}

}
