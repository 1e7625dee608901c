package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GtfsLoader;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystembeta.adaptor.AdaptorBusStop;
import com.calretro.busquerysystembeta.adaptor.AdaptorCarInfo;
import com.calretro.busquerysystembeta.gps.GPSTracker;
import com.calretro.busquerysystembeta.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// One route: the stops of one direction (switchable) with live arrivals; a stop opens its timetable, a bus plate
// its drive log. Extras: RouteID, GoBack (int), Language, and the stop to mark: StopID, or StopName, or else the
// stop nearest to Lagitude / Logitude. Also the entry of the launcher shortcuts (SHOWAPPFUNCTION), which it hands on.
public class RouteStopActivity extends Activity {

	Context mContext;
	Activity mActivity;
	String mLanguage = "Zh_tw";
	String mRouteId;
	String mRouteName = "";
	int mGoBack = 0;
	double lag;
	double log;
	String mStopId = null;
	ListView listView;
	Button btnRouteStopToDestination;
	Button btnRouteStopToDeparture;
	AdaptorBusStop adaptorBusStop;
	ArrayList<StopInfo> mAllStopInfoList = new ArrayList<StopInfo>();
	ArrayList<StopInfo> mStopInfoList = new ArrayList<StopInfo>();
	Timer timer1 = null;
	Timer timer2 = null;
	int refreshTimer;
	boolean bFirstTime = true;
	ScrControl scrControl;
	Dialog dialogHint;
	ProgressDialog barProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mActivity = this;

		Intent intent = getIntent();
		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null) mLanguage = "Zh_tw";
		lag = intent.getDoubleExtra("Lagitude", 0);
		log = intent.getDoubleExtra("Logitude", 0);

		// a launcher shortcut: start its function
		String appFunction = intent.getStringExtra("SHOWAPPFUNCTION");
		if (appFunction != null) {
			showAppFunction(appFunction);
			finish();
			return;
		}

		setContentView(R.layout.activity_route_stop);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mRouteId = intent.getStringExtra("RouteID");
		mGoBack = intent.getIntExtra("GoBack", 0);
		mStopId = intent.getStringExtra("StopID");
		String stopName = intent.getStringExtra("StopName");

		RouteInfo routeInfo = (mRouteId == null) ? null : ReadBusInfoDB.getRouteInfo(mRouteId);
		if (routeInfo == null) {
			ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無此路線", "Route not found"), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		mRouteName = RecentCustomRouteAlias.routeName(mRouteId);
		getActionBar().setTitle(mRouteName);

		mAllStopInfoList = ReadStopInfo.getStopInfoByRouteId(mRouteId);
		// the stop asked for (by id, or by name) decides the direction shown
		for (int i = 0; i < mAllStopInfoList.size(); i++) {
			StopInfo st = mAllStopInfoList.get(i);
			if ((mStopId != null && st.stopId.equals(mStopId)) || (mStopId == null && stopName != null && st.name().equals(stopName))) {
				mStopId = st.stopId;
				mGoBack = Integer.parseInt(st.goBack);
				break;
			}
		}
		if (getStopsOfDirection(mGoBack).isEmpty()) {
			mGoBack = 1 - mGoBack;
		}
		// else the stop of the direction nearest to the position given
		if (mStopId == null && (lag != 0 || log != 0)) {
			double nearest = Double.MAX_VALUE;
			ArrayList<StopInfo> stops = getStopsOfDirection(mGoBack);
			for (int i = 0; i < stops.size(); i++) {
				double distance = GPSDistance.GetDistance(lag, log, stops.get(i).lat(), stops.get(i).log());
				if (distance < nearest) {
					nearest = distance;
					mStopId = stops.get(i).stopId;
				}
			}
		}

		btnRouteStopToDestination = (Button) findViewById(R.id.btnRouteStopToDestination);
		btnRouteStopToDeparture = (Button) findViewById(R.id.btnRouteStopToDeparture);
		btnRouteStopToDestination.setText(Translation.translation(mLanguage, "往 ", "To ") + routeInfo.destination);
		btnRouteStopToDeparture.setText(Translation.translation(mLanguage, "往 ", "To ") + routeInfo.departure);
		btnRouteStopToDestination.setOnClickListener(clickDirection);
		btnRouteStopToDeparture.setOnClickListener(clickDirection);
		if (getStopsOfDirection(0).isEmpty()) btnRouteStopToDestination.setVisibility(View.GONE);
		if (getStopsOfDirection(1).isEmpty()) btnRouteStopToDeparture.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.lvRouteStop);
		listView.setOnItemClickListener(clickStop);

		Config.downloadEstimateTime.addRouteIdToQueue(mAllStopInfoList);
		showStopList();
		setupRefreshTimer();
		scrControl = new ScrControl(this);
		showHint();
	}

	ArrayList<StopInfo> getStopsOfDirection(int goBack) {
		ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
		for (int i = 0; i < mAllStopInfoList.size(); i++) {
			if (mAllStopInfoList.get(i).goBack.equals("" + goBack)) {
				stops.add(mAllStopInfoList.get(i));
			}
		}
		return stops;
	}

	// the stops of the direction shown, the chosen direction's button marked
	public void showStopList() {
		mStopInfoList = getStopsOfDirection(mGoBack);
		btnRouteStopToDestination.setEnabled(mGoBack != 0);
		btnRouteStopToDeparture.setEnabled(mGoBack != 1);
		Util.refreshArrivalTime(mStopInfoList);
		if (adaptorBusStop == null) {
			adaptorBusStop = new AdaptorBusStop(this, mContext, mStopInfoList, mLanguage, mStopId);
			listView.setAdapter(adaptorBusStop);
		} else {
			adaptorBusStop.setData(mStopInfoList);
			adaptorBusStop.notifyDataSetChanged();
		}
		for (int i = 0; i < mStopInfoList.size(); i++) {
			if (mStopInfoList.get(i).stopId.equals(mStopId)) {
				listView.setSelection(Math.max(0, i - 2));
				break;
			}
		}
	}

	View.OnClickListener clickDirection = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mGoBack = (v.getId() == R.id.btnRouteStopToDeparture) ? 1 : 0;
			showStopList();
		}
	};

	// a stop: its timetable and live arrival
	AdapterView.OnItemClickListener clickStop = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int index, long id) {
			StopInfo st = (StopInfo) a.getItemAtPosition(index);
			new OnStopSchedule(mActivity, mContext, mLanguage).viewStopSchedule(st);
		}
	};

	// a bus coming to a stop: its drive log of today with the predicted times ahead (AdaptorCarInfo)
	public void showVehicleLog(StopInfo stopInfo) {
		new LoadVehicleLogTask(stopInfo).execute();
	}

	private class LoadVehicleLogTask extends AsyncTask<Void, Void, AdaptorCarInfo> {
		StopInfo mStopInfo;
		String mPlate;

		public LoadVehicleLogTask(StopInfo stopInfo) {
			mStopInfo = stopInfo;
			mPlate = stopInfo.plateNum;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = WidgetByPassActivity.getProgressBar(mContext);
		}

		@Override
		protected AdaptorCarInfo doInBackground(Void... params) {
			try {
				JSONObject json = GtfsLoader.getCarInfo(mStopInfo.routeId, mPlate, 0, null, getPackageName(), null);
				if (json == null || json.optString("platenum", "").isEmpty()) {
					return null;
				}
				JSONArray jArrCar = json.getJSONArray("log");
				HashMap<String, Integer> hp = new HashMap<String, Integer>();
				hp.put("timezone", TimeZone.getDefault().getOffset(new Date().getTime()) / 3600000);
				return new AdaptorCarInfo(mActivity, mContext, mStopInfo.routeId, jArrCar, mLanguage, hp, 1, mPlate, null, 0,
						mStopInfo.stopId, RouteStopActivity.this, null, adaptorBusStop);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(AdaptorCarInfo adaptorCarInfo) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {
			}
			if (adaptorCarInfo == null || adaptorCarInfo.getCount() == 0) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無行車紀錄", "No drive log"), Toast.LENGTH_SHORT).show();
				return;
			}
			adaptorCarInfo.setClickedStop();
			String title = Translation.translation(mLanguage, mPlate + " 行車紀錄", "Drive log " + mPlate);
			new ShowCarInfoLog(mActivity, mContext, mLanguage).showCarLogDialog(adaptorCarInfo, title, "", 0);
		}
	}

	// the first time: how the screen works, with "don't show again"
	void showHint() {
		try {
			if (RecentFilterNearStopHint.readRecentMode(3) != null) {
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			LayoutInflater li = getLayoutInflater();
			View promptsView = li.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(promptsView);
			TextView tvText = (TextView) promptsView.findViewById(R.id.tvAdaptorConfirmText);
			tvText.setText(Translation.translation(mLanguage, "點選站牌可查看時刻表與即時到站, 點選車牌可查看該車的行車紀錄",
					"Tap a stop for its timetable and arrival time, tap a plate number for the bus's drive log"));
			CheckBox cbConfirm = (CheckBox) promptsView.findViewById(R.id.cbAdaptorConfigm);
			cbConfirm.setText(Translation.translation(mLanguage, "不再顯示", "Don't show again"));
			Button btnConfirm = (Button) promptsView.findViewById(R.id.btnAdaptorConfirm);
			btnConfirm.setText(Translation.translation(mLanguage, "知道了", "OK"));
			btnConfirm.setTag(cbConfirm);
			btnConfirm.setOnClickListener(new RouteStopHintConfirmListener(this));

			View titleView = li.inflate(R.layout.custom_dialog_title_main, null);
			TextView tvDialogTitle = (TextView) titleView.findViewById(R.id.tvCustomDialogTitleMain);
			tvDialogTitle.setText(Translation.translation(mLanguage, "溫馨小提示", "A little hint"));
			builder.setCustomTitle(titleView);
			dialogHint = builder.show();
		} catch (Exception e) {
		}
	}

	// ---------------- launcher shortcuts

	void showAppFunction(String appFunction) {
		try {
			if (appFunction.equals("ROUTESEARCH")) {
				Intent intent = new Intent(mContext, RouteInputActivity.class);
				intent.putExtra("lagitude", lag);
				intent.putExtra("logitude", log);
				intent.putExtra("Language", mLanguage);
				startActivity(intent);
			} else if (appFunction.equals("NEARSTOP")) {
				GPSTracker gps = new GPSTracker(mContext, null);
				double latitude = gps.canGetLocation() ? gps.getLatitude() : lag;
				double longitude = gps.canGetLocation() ? gps.getLongitude() : log;
				gps.stopUsingGPS();
				clickMap(mContext, null, mLanguage, null, 0, latitude, longitude, null, null);
			} else if (appFunction.equals("FAVORITESTOP")) {
				// the favourite stops are on the main screen
				startActivity(new Intent(mContext, MainActivity.class));
			}
		} catch (Exception e) {
		}
	}

	// ---------------- static helpers

	// a route id (or city code) of a Taiwan bus city
	// the route of a list row, at its stop
	static void showRouteStop(Context context, StopInfo s, String lang) {
		Intent intent = new Intent(context, RouteStopActivity.class);
		intent.putExtra("RouteID", s.routeId);
		intent.putExtra("GoBack", Integer.parseInt(s.goBack));
		intent.putExtra("Lagitude", (double) s.lat());
		intent.putExtra("Logitude", (double) s.log());
		intent.putExtra("Language", lang);
		intent.putExtra("StopID", s.stopId);
		context.startActivity(intent);
	}

	public static boolean isTaiwanCity(String routeId) {
		try {
			String cityCode = routeId.substring(0, 3);
			return " tpe ntp tao tch tan ksn kee hsn hsc mia chc nan yun cyc cyi pin yil hua tai kin pen len int htp ".contains(" " + cityCode + " ");
		} catch (Exception e) {
		}
		return false;
	}

	// the stop map at a stop (the stop's group of routes chosen; with no stop, the nearest group to lat, lon)
	public static void clickMap(Context context, ArrayList<StopInfo> stopInfoList, String lang, String routeId, int goBack,
			Double lat, Double lon, ArrayList<BusLocationInfo> busLocationList, String stopId) {
		Intent intent = new Intent(context, ShowOneStopActivity.class);
		intent.putExtra("lagitude", (double) lat);
		intent.putExtra("logitude", (double) lon);
		intent.putExtra("Language", lang);
		if (stopId != null)
			intent.putExtra("StopID", stopId);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// ---------------- menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.routestopmenu, menu);
		menu.findItem(R.id.routestopmenu_routemap).setTitle(Translation.translation(mLanguage, "路線圖", "Route Map"));
		menu.findItem(R.id.routestopmenu_schedule).setTitle(Translation.translation(mLanguage, "時刻表", "Timetable"));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.routestopmenu_routemap) {
			Intent intent = new Intent(mContext, RouteMapActivity.class);
			intent.putExtra("ROUTEID", mRouteId);
			intent.putExtra("RouteName", mRouteName);
			startActivity(intent);
			return true;
		} else if (id == R.id.routestopmenu_schedule) {
			ShowBusSchedule busSchedule = new ShowBusSchedule(mActivity, mContext, mLanguage);
			busSchedule.showRouteSchedule(mRouteId, ReadBusInfoDB.getRouteInfo(mRouteId).name, mGoBack,
					Translation.translation(mLanguage, "返回", "Back"));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ---------------- live arrivals

	@Override
	public void onPause() {
		super.onPause();
		if (Config.downloadEstimateTime != null)
			Config.downloadEstimateTime.pauseDownload();
		if (scrControl != null)
			scrControl.clearScreenTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Config.downloadEstimateTime != null)
			Config.downloadEstimateTime.resumeDownload();
		if (scrControl != null)
			scrControl.setupScreenTimer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTimer();
		if (scrControl != null)
			scrControl.clearScreenTimer();
	}

	public void cancelTimer() {
		if (timer1 != null)
			timer1.cancel();
		if (timer2 != null)
			timer2.cancel();
	}

	public void setupRefreshTimer() {
		refreshTimer = Config.RefreshTime;
		timer1 = new Timer();
		timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer * 1000);
		timer2 = new Timer();
		timer2.schedule(new timerUpdateMsg(), 1000, 1000);
	}

	public class timerRefresh extends TimerTask {
		@Override
		public void run() {
			// the next trips of the buses on the way (Taiwan), asked on this timer's thread
			if (isTaiwanCity(mRouteId) && Config.bShowNextBusTimeOnArrivalBus)
				AdaptorBusStop.loadNextBusInfo(mStopInfoList);
			refreshHandler.obtainMessage(1).sendToTarget();
		}
	}

	public class timerUpdateMsg extends TimerTask {
		@Override
		public void run() {
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
	}

	public Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			refresh();
			refreshTimer = Config.RefreshTime;
		}
	};

	public Handler refreshMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				TextView tv = (TextView) findViewById(R.id.tvRouteStopUpdateMsg);
				tv.setText(Translation.translation(mLanguage, "離下次資料更新 " + refreshTimer + " 秒", "Next update in " + refreshTimer + " s"));
				if (refreshTimer > 0) refreshTimer--;
				boolean bComplete = DownloadEstimateTime.isEstimateTimeByStopIdCity(mRouteId) ? Config.getDownloadComplete(mStopInfoList)
						: Config.getDownloadComplete();
				if (!bComplete) {
					refresh();
				} else if (bFirstTime) {
					refresh();
					bFirstTime = false;
				}
			} catch (Exception e) {
			}
		}
	};

	public void refresh() {
		try {
			Util.refreshArrivalTime(mStopInfoList);
			adaptorBusStop.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}
}
