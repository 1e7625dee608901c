package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystembeta.recentinfo.MaskedRouteId;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements
		OnMapsSdkInitializedCallback {
	static Context context;
	static Activity activity;
	private boolean gpsInitialized = false;
	static Dialog dialogHint;
	static Dialog dialogInstall;
	static ArrayList<ConfigGroup> configGroups;
	static int ConfigGroupItemStartId = 8888;
	ProgressDialog barProgressDialog;
	private String mLanguage = "Zh_tw";
	private boolean bBusyCheckAndDownload = false;

	public static void showUninstallWidgetMessage(Context context,
			Activity activity, String mLanguage) {
		try {

			String hint = Translation
					.translation(
							mLanguage,
							"請先回到手機的桌面,手動長按住公車何時來"
									+ "<font color=red>桌面捷徑工具</font>即可移除",
							"Back to the <font color=red>Device Home Screen</font>, long pressing on the App widget tool to remove the widget tool.");

			AlertDialog.Builder builderLog = new AlertDialog.Builder(context);
			LayoutInflater inflater = activity.getLayoutInflater();

			builderLog.setCancelable(false);
			final View dialoglayoutlog = inflater.inflate(
					R.layout.adaptor_confirmdialog, null);

			builderLog.setView(dialoglayoutlog);

			TextView displayLog = (TextView) dialoglayoutlog
					.findViewById(R.id.tvAdaptorConfirmText);
			displayLog.setText(Html.fromHtml(hint));

			CheckBox cb = (CheckBox) dialoglayoutlog
					.findViewById(R.id.cbAdaptorConfigm);
			cb.setText(Translation.translation(mLanguage, "下次不再顯示",
					"Never show again"));

			Button ok = (Button) dialoglayoutlog
					.findViewById(R.id.btnAdaptorConfirm);
			ok.setText(Translation.translation(mLanguage, "知道了", "OK"));
			ok.setTag(cb);

			// the action button and the web view are not used by this hint
			try {
				Button action = (Button) dialoglayoutlog
						.findViewById(R.id.btnAdaptorAction);
				action.setText(Translation.translation(mLanguage, "去設定看看",
						"Try it"));
				action.setVisibility(View.GONE);
				((LinearLayout) dialoglayoutlog
						.findViewById(R.id.llConfirmDialogWebView))
						.setVisibility(View.GONE);
			} catch (Exception e) {
			}
			cb.setChecked(true);
			cb.setVisibility(View.GONE);

			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (MainActivity.dialogHint != null)
						MainActivity.dialogHint.dismiss();
				}
			});

			View customTitle = activity.getLayoutInflater().inflate(
					R.layout.custom_dialog_title_main, null);

			TextView titleTextView = (TextView) customTitle
					.findViewById(R.id.tvCustomDialogTitleMain);
			titleTextView.setText(Translation.translation(mLanguage,
					"溫馨小提示-移除桌面捷徑工具", "Hint-Remove Widget Tool"));
			titleTextView.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.alarm24yellow, 0, 0, 0);

			builderLog.setCustomTitle(customTitle);

			dialogHint = builderLog.show();

		} catch (Exception xe) {
		}
	}

	public static String getCityGroupHint(String mLanguage) {

		try {

			if (MainActivity.configGroups == null)
				return "";

			StringBuilder sb = new StringBuilder();
			sb.append("<br>");
			for (int i = 0; i < MainActivity.configGroups.size(); i++) {

				ConfigGroup cg = MainActivity.configGroups.get(i);

				sb.append("- " + Translation.translation(mLanguage,
						cg.hintTextZh, cg.hintTextEn) + "<br>");

			}

			return sb.toString();

		} catch (Exception xe) {

		}

		return "";
	}

	public void changeConfigFile(MenuItem item) {

		try {

			if (MainActivity.configGroups == null)
				return;

			int fileRowId = item.getItemId() - ConfigGroupItemStartId;
			if (fileRowId < 0 || fileRowId >= MainActivity.configGroups.size())
				return;

			ConfigGroup cg = MainActivity.configGroups.get(fileRowId);

			String fileData = readResourceFile(cg.configFile);

			RecentFilterNearStopHint.deleteSettingFile(79);
			if (fileData != null)
				RecentFilterNearStopHint.writeRecentMode(fileData, 79);

			fileData = readResourceFile(cg.translationFile);

			RecentFilterNearStopHint.deleteSettingFile(80);
			if (fileData != null)
				RecentFilterNearStopHint.writeRecentMode(fileData, 80);

			fileData = readResourceFile(cg.translationNearbyActivity);

			RecentFilterNearStopHint.deleteSettingFile(81);
			if (fileData != null)
				RecentFilterNearStopHint.writeRecentMode(fileData, 81);

		} catch (Exception xe) {
		}
	}

	public String readResourceFile(String fileName) {

		try {

			if (fileName.isEmpty())
				return null;

			InputStream inputStream = context.getResources().openRawResource(
					context.getResources().getIdentifier(fileName, "raw",
							context.getPackageName()));
			if (inputStream == null)
				return null;
			String[] lines = FileUtil.readLine(inputStream);

			StringBuilder sb = new StringBuilder();
			for (String line : lines)
				sb.append(line + "\n");

			return sb.toString();

		} catch (Exception xe) {
		}

		return null;
	}

	public void setMGropuMenuItemCheck() {

		try {

			if (MainActivity.configGroups == null)
				return;

			int baseOrder = mMenu.findItem(R.id.mainmenu_itemlist).getOrder() - 1;
			try {
				mMenu.removeItem(ConfigGroupItemStartId - 1);
			} catch (Exception e) {
			}

			SubMenu subMenu = mMenu.addSubMenu(Menu.NONE,
					ConfigGroupItemStartId - 1, baseOrder, null);
			subMenu.getItem().setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			subMenu.getItem().setIcon(
					getResources().getDrawable(
							mLanguage.toLowerCase().contains("en") ? R.drawable.route2
									: R.drawable.route2tw));

			for (int i = 0; i < MainActivity.configGroups.size(); i++) {

				ConfigGroup cg = MainActivity.configGroups.get(i);

				String txt = "";
				String tfTxt = Translation.translation(mLanguage,
						cg.newAppNameZh, cg.newAppNameEn);
				if (Config.cityId.get(0).equals(cg.cityCode)) {
					txt = "☑ ";
					getActionBar().setTitle(tfTxt);
				} else
					txt = "☐ ";

				subMenu.add(Menu.NONE, ConfigGroupItemStartId + i, 800 + i, txt
						+ tfTxt);
			}

		} catch (Exception xe) {
		}
	}

	public void readCityGroupFile() {

		try {

			configGroups = null;
			String fileNamePrefix = context.getResources().getString(
					R.string.config_file);
			fileNamePrefix += "group";
			InputStream inputStream = context
					.getResources()
					.openRawResource(
							context.getResources().getIdentifier(
									fileNamePrefix, "raw",
									context.getPackageName()));
			if (inputStream == null)
				return;

			MainActivity.configGroups = new ArrayList<ConfigGroup>();

			InputStreamReader isr = new InputStreamReader(inputStream);
			BufferedReader br = new BufferedReader(new InputStreamReader(
					inputStream));
			String str;
			while ((str = br.readLine()) != null) {

				if (str.startsWith("\uFEFF")) {
					str = str.substring(1);
				}
				if (str == null || str.isEmpty() || str.startsWith("#"))
					continue;
				String[] s = str.split(",");
				if (s.length != 8)
					continue;
				MainActivity.configGroups.add(new ConfigGroup(s[0], s[1], s[2],
						s[3], s[4], s[5], s[6], s[7]));
			}
			isr.close();
			inputStream.close();

			if (MainActivity.configGroups.size() == 0)
				MainActivity.configGroups = null;

		} catch (Exception xe) {
		}
	}

	public void startSupervisedActivity() {
		ShortCut.mLanguage = mLanguage;
		startActivityForResult(ShortCut.getAppFunctionIntent
				(MainActivity.context, null, "superviseduser", ""), 6);
	}

	public void checkValidInstallPackageAndStartTimerAds() {

		try {

			if (Config.bValidInstallPackage) {
				try {
					AgeSignalManager.showPromptForNonProvedUser(mLanguage);
					if (AgeSignalManager.bSupervisedPendingOrDeniedOrUnknown()) {
						return;
					} else if (!AgeSignalManager.isVerifiedAgeUser()) {
						GetPermission.revokePermission(context);
						startSupervisedActivity();
						return;
					} else if(AgeSignalManager.isInPolicyRegion()){

						showColorThemeAlertMessage(context, activity, mLanguage, false, true);
					}
				} catch (Exception e) {
				}

				Timer timerStartAds = new Timer();
				timerAds timerAdsTask = new timerAds();
				timerStartAds.schedule(timerAdsTask, 50);

			} else
				showInvalidInstallPackageAlertMessage(activity, context,
						mLanguage);

		} catch (Exception xe) {
		}
	}

	public class earlyTimerAds extends TimerTask {

		@Override
		public void run() {
			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					showADS();
				}
			});
		}
	}

	public class timerAds extends TimerTask {

		@Override
		public void run() {
			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					initialGPSandAds();
				}
			});
		}
	}

	private static Menu mMenu;

	public static void showCopyright(Context context, String mLanguage) {
		String copyright_file = "";

		try {

			Intent copyright_introduction_Intent = new Intent(getContext(),
					IntroductionActivity.class);

			if (Config.cityId.get(0).equals("hkb")) {
				copyright_file = "copyrighthongkong";
			} else if (Config.cityId.get(0).equals("sin")) {
				copyright_file = "copyrightsingapore";
			} else if (Config.cityId.get(0).equals("ptl")) {
				copyright_file = "copyrightpt2";
			} else if (Config.cityId.get(0).equals("lon")) {
				copyright_file = "copyrightlon";
			} else if (Config.cityId.get(0).equals("ttc")) {
				copyright_file = "copyrightttc";
			} else if (Config.cityId.get(0).equals("nyc")) {
				copyright_file = "copyrightnyc";
			} else if (Config.cityId.get(0).equals("wd2")) {
				copyright_file = "copyrightwd2";
			} else if (Config.cityId.get(0).equals("wdc")) {
				copyright_file = "copyrightwashington";
			} else if (Config.cityId.get(0).equals("los")
					|| Config.cityId.get(0).equals("sfm")
					|| Config.cityId.get(0).equals("sep")) {
				copyright_file = "copyrightlosangel";
			} else if (Config.cityId.get(0).equals("cta")) {
				copyright_file = "copyrightcta";
			} else if (Config.cityId.get(0).equals("edb")) {
				copyright_file = "copyrightedb";
			} else if (Config.cityId.get(0).equals("hon")) {
				copyright_file = "copyrighthon";
			} else if (Config.cityId.get(0).equals("oct")) {
				copyright_file = "copyrightoct";
			} else if (Config.cityId.get(0).equals("dub")) {
				copyright_file = "copyrightdbn";
			} else if (Config.cityId.get(0).equals("tou")) {
				copyright_file = "copyrighttou";
			} else if (Config.cityId.get(0).equals("bar")) {
				copyright_file = "copyrightbar";
			} else if (Config.cityId.get(0).equals("ire")) {
				copyright_file = "copyrightire";
			} else if (Config.cityId.get(0).equals("bru")
					|| DownloadEstimateTime
							.isSupportedGFTSCity(Config.cityId.get(0))) {
				copyright_file = "copyright" + Config.cityId.get(0);
			} else {
				copyright_file = "copyright";
			}

			copyright_introduction_Intent.putExtra("CopyRightD",
					copyright_file);
			copyright_introduction_Intent.putExtra("Language", mLanguage);
			context.startActivity(copyright_introduction_Intent);
		} catch (Exception e) {
		}
	}

	public static boolean bHideFavoriteStopTabCity(String mLanguage) {
		return false;
	}

	public static void showInvalidInstallPackageAlertMessage(
			final Activity activity, Context context, String mLanguage) {
		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = activity.getLayoutInflater();

			builder.setCancelable(false);
			Dialog dialog = builder.create();
			final View dialoglayout = inflater.inflate(
					R.layout.adaptor_confirmdialog, null);

			builder.setView(dialoglayout);

			TextView display = (TextView) dialoglayout
					.findViewById(R.id.tvAdaptorConfirmText);
			String instTitleAndMessage[] = Config.installSrcMsg.split(",");
			if (instTitleAndMessage.length == 4)
				display.setText(Translation.translation(mLanguage,
						instTitleAndMessage[2], instTitleAndMessage[3]));
			else
				display.setText(Translation.translation(mLanguage,
						"請從Google Play商店安裝本應用程式",
						"Please install App from Google Play Store"));

			CheckBox cb = (CheckBox) dialoglayout
					.findViewById(R.id.cbAdaptorConfigm);
			cb.setVisibility(View.GONE);

			Button ok = (Button) dialoglayout
					.findViewById(R.id.btnAdaptorConfirm);
			ok.setText(Translation.translation(mLanguage, "確認", "OK"));
			ok.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					Button b = (Button) v;
					dialogInstall.dismiss();
					activity.finish();
				}
			});

			View customTitle = activity.getLayoutInflater().inflate(
					R.layout.custom_dialog_title_main, null);

			TextView titleTextView = (TextView) customTitle
					.findViewById(R.id.tvCustomDialogTitleMain);
			String title = Translation.translation(mLanguage, "應用程式安裝",
					"App Installation");
			if (instTitleAndMessage.length == 4)
				titleTextView.setText(Translation.translation(mLanguage,
						instTitleAndMessage[0], instTitleAndMessage[1]));
			else
				titleTextView.setText(title);
			builder.setCustomTitle(customTitle);
			dialogInstall = builder.show();

		} catch (Exception xe) {
		}
	}

	private class DownloadNewDBTask extends AsyncTask<String, Void, Boolean> {

		public int mType;

		public DownloadNewDBTask(int type) {
			mType = type;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(MainActivity.this, null,
					null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));

			try {
				String cityId = Config.cityId.get(0);
			} catch (Exception xe) {
			}

			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {

			if (mType == 99) {
				reloadDB(mLanguage);
			} else {
				if (Config.getDBStatus() && SettingActivity.downloadDBSync()) {
					String cityId = "";
					try {
						cityId = Config.cityId.get(0);
					} catch (Exception xe) {
					}

					String canRuninSync = null;

					try {
						canRuninSync = SettingActivity.useMergedDiffZipDB
								.get(cityId);
					} catch (Exception xe) {
					}

					if (canRuninSync != null) {
						if (canRuninSync.equals("1"))
							reloadDB(mLanguage);
					} else if (!cityId.equals("any") && !cityId.equals("twn"))
						reloadDB(mLanguage);
				}
			}

			return true;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {

				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception xe) {
			}

			if (mType == 99) {
				Config.bReDownloadDBCompleted = false;
				doResumeAction();
			} else {
				doClickJobInside(mType);
				bBusyCheckAndDownload = false;
			}
		}
	}

	private class RetryDownloadSourceTypeTask
			extends
			AsyncTask<String, Void, Boolean> {

		int mType;

		public RetryDownloadSourceTypeTask(int type) {
			mType = type;
		}

		@Override
		protected Boolean doInBackground(String... arg0) {

			ShowEventAndMotcSourceType
					.getRouteSourceType(MainActivity.context);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			doClickJobInsideInside(mType);
		}
	}

	private class WaitForDBInitialTask
			extends
			AsyncTask<String, Void, Boolean> {

		public int mType;
		public boolean mDoInitial;

		public WaitForDBInitialTask(int type, boolean doInitial) {
			mType = type;
			mDoInitial = doInitial;
		}

		@Override
		protected void onPreExecute() {
			try {
				MainActivity.this.barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
				MainActivity.this.barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				MainActivity.this.barProgressDialog.setContentView(R.layout.progress_bar);
			} catch (Exception e) {
			}
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			int i;

			ReadBusInfoDB.log("waiting for DB complete start...");

			if (mDoInitial) {
				ReadBusInfoDB.clear();
				ReadStopInfo.clear();
				ArrayList<String> maskedRouteIdList = MaskedRouteId.readFile();
				if (maskedRouteIdList != null && maskedRouteIdList.size() == 0)
					maskedRouteIdList = null;
				if (Config.cityId.contains("wil"))
					maskedRouteIdList = GetWillingtonBusData
							.getMaskedRouteIdToday();

				ReadBusInfoDB.initialize(Config.composeDBDiffFolder(),
						mLanguage, maskedRouteIdList);
			}

			i = 0;
			while (true) {
				if (ReadBusInfoDB.isInitialized())
					break;
				else {
					try {
						Thread.sleep(100); // 0.1 sec
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				i++;
				if (i >= 200) { // 20 sec
					break;
				}
			}
			ReadBusInfoDB.log("DB complete!!");

			if (!mDoInitial) {
				// wait for Hostmonster complete
				ReadBusInfoDB.log("waiting for Hostmonster complete start...");
				i = 0;
				while (true) {
					if (ShowEventAndMotcSourceType.bInitialized)
						break;
					else {
						try {
							Thread.sleep(100); // 0.1 sec
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					i++;
					if (i >= 20) { // 2 sec
						break;
					}
				}
				ReadBusInfoDB.log("Hostmonster completed!!!!");

				if (!Config.getDBDiffStatus() && !Config.forceUpdateDBSync
						&& (Config.cityId == null || Config.cityId.size() <= 0 || !DownloadEstimateTime
								.isSupportedGFTSCity(Config.cityId.get(0)))) {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							checkAndDownloadNewDB();
						}
					});
				}

				// wait for GPS complete
				ReadBusInfoDB.log("waiting for GPS complete start...");
				i = 0;
				while (true) {
					if (isGPSInitialized())
						break;
					else {
						try {
							Thread.sleep(200); // 0.2 sec
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					i++;
					if (i >= 10) { // 2 sec
						break;
					}
				}
				ReadBusInfoDB.log("GPS completed!!");
			}

			gpsInitialized = true;

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception xe) {
			}

			if (!mDoInitial) {
				if (Config.getDBDiffStatus() || Config.forceUpdateDBSync
						|| (Config.cityId != null && Config.cityId.size() > 0 && DownloadEstimateTime
								.isSupportedGFTSCity(Config.cityId.get(0))))
					checkAndDownloadNewDBTaskSync(mType);
				else
					doClickJobInside(mType);
			}
		}
	}

	private class WaitForAgeVerificationTask
			extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			int i = 0;
			while (true) {
				if (AgeSignalManager.bAgeVerificationComplete)
					break;
				else {
					try {
						Thread.sleep(100); // 0.1 sec
					} catch (InterruptedException e) {
					}
				}

				i++;
				if (i >= 50) // 5 sec
					break;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mainActivityRemainingTask();
		}
	}
}
