package com.calretro.busquerysystembeta.traininfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.prepareData.GtfsLoader;
import com.calretro.busquery.prepareData.ServerConfig;
import com.calretro.busquery.train.FlightScheduleDownloader;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.train.TraTimeoutConfig;
import com.calretro.busquery.train.TrainStationInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystembeta.Config;
import com.calretro.busquerysystembeta.R;
import com.calretro.busquerysystembeta.RouteStopAdditionalActivity;
import com.calretro.busquerysystembeta.ToastCompat;
import com.calretro.busquerysystembeta.Translation;
import com.calretro.busquerysystembeta.WidgetByPassActivity;
import com.calretro.busquerysystembeta.recentinfo.FavoriteTrain;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// TRA, THSR and flight timetables of today between two stations (airports). TRAILTYPE "TRA", "THSR" or Config.airlineId:
// the stations of the type (GetTRAInfo), the nearest to lagitude/logitude first; the trains between the two from
// GetTRAInfo.downloadTwoStationDateTraInfo, the flights from FlightScheduleDownloader. A long press keeps a train as a
// favourite (FavoriteTrain: "number from-to") or lets it go. TRAILTYPE "FAVORITETRAIN" lists the favourite trains; a tap
// opens the timetable of one (extra FAVORITE). Menu: the From station's departures page (RouteStopAdditionalActivity).
public class TrainActivity extends Activity {

	Context mContext;
	Activity mActivity;
	String mLanguage = "Zh_tw";
	String mTrailType;
	double lag;
	double log;
	String mFavorite;
	String mDate;
	Spinner spTrainFrom;
	Spinner spTrainTo;
	TextView tvTrainDate;
	Button btnTrainQuery;
	TextView tvTrainInfo;
	ListView lvTrain;
	ProgressDialog barProgressDialog;
	ArrayList<String> mStationList = new ArrayList<String>();
	HashMap<String, TrainStationInfo> mStationInfo = new HashMap<String, TrainStationInfo>();
	HashMap mClassInfo = new HashMap();
	ArrayList<String> mRowList = new ArrayList<String>();
	ArrayList<String> mNumberList = new ArrayList<String>();
	ArrayList<String[]> mFavoriteList = new ArrayList<String[]>();
	String mFromStation = "";
	String mToStation = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;
		mActivity = this;

		Intent intent = getIntent();
		mTrailType = intent.getStringExtra("TRAILTYPE");
		if (mTrailType == null) mTrailType = "TRA";
		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null) mLanguage = "Zh_tw";
		lag = intent.getDoubleExtra("lagitude", 0);
		log = intent.getDoubleExtra("logitude", 0);
		mFavorite = intent.getStringExtra("FAVORITE");

		spTrainFrom = (Spinner) findViewById(R.id.spTrainFrom);
		spTrainTo = (Spinner) findViewById(R.id.spTrainTo);
		tvTrainDate = (TextView) findViewById(R.id.tvTrainDate);
		btnTrainQuery = (Button) findViewById(R.id.btnTrainQuery);
		tvTrainInfo = (TextView) findViewById(R.id.tvTrainInfo);
		lvTrain = (ListView) findViewById(R.id.lvTrain);
		lvTrain.setOnItemClickListener(clickRow);
		lvTrain.setOnItemLongClickListener(longClickRow);

		if (mTrailType.equals("FAVORITETRAIN")) {
			getActionBar().setTitle(Translation.translation(mLanguage, "常用車次", "Favorite Trains"));
			findViewById(R.id.llTrainQuery).setVisibility(View.GONE);
			showFavoriteTrain();
			return;
		}

		getActionBar().setTitle(typeName(mTrailType) + Translation.translation(mLanguage, "時刻表", " Timetable"));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		mDate = sdf.format(new Date());
		tvTrainDate.setText(Translation.translation(mLanguage, "日期: ", "Date: ") + mDate);
		btnTrainQuery.setText(Translation.translation(mLanguage, "查詢", "Search"));
		btnTrainQuery.setOnClickListener(clickQuery);
		tvTrainInfo.setText(Translation.translation(mLanguage, "選擇起站與迄站", "Choose the From and To stations"));

		new LoadStationTask().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (barProgressDialog != null && barProgressDialog.isShowing()) barProgressDialog.dismiss();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.trainmenu, menu);
		MenuItem item = menu.findItem(R.id.trainmenu_map);
		item.setTitle(Translation.translation(mLanguage, "車站時刻表", "Station Timetable"));
		item.setVisible(!mTrailType.equals("FAVORITETRAIN"));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.trainmenu_map:
			showStationTimetable();
			return true;
		}
		return true;
	}

	boolean isFlight() {
		return mTrailType.contains("AIR");
	}

	String typeName(String type) {
		if (type.equals("TRA")) return Translation.translation(mLanguage, "台鐵", "TRA");
		if (type.equals("THSR")) return Translation.translation(mLanguage, "高鐵", "THSR");
		return Translation.translation(mLanguage, "航班", "Flight");
	}

	// the From station's departures of today as a page of the host
	void showStationTimetable() {
		try {
			String from = (String) spTrainFrom.getSelectedItem();
			if (from == null) return;
			Intent intent = new Intent(mContext, RouteStopAdditionalActivity.class);
			intent.putExtra("address", GtfsLoader.resolveUrl(ServerConfig.getCurrentServer()) + "train/timetable" + TraTimeoutConfig.getFileSuffix(mTrailType) + "/"
					+ mStationInfo.get(from).id + ".html");
			intent.putExtra("fromStation", from);
			intent.putExtra("Language", mLanguage);
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	void showFavoriteTrain() {
		String[] types = { "TRA", "THSR", Config.airlineId };
		mFavoriteList.clear();
		mRowList.clear();
		for (int i = 0; i < types.length; i++) {
			ArrayList<String> list = FavoriteTrain.getFavoriteStopList(mLanguage, types[i]);
			for (int j = 0; j < list.size(); j++) {
				mFavoriteList.add(new String[] { types[i], list.get(j) });
				mRowList.add(typeName(types[i]) + "  " + list.get(j));
			}
		}
		lvTrain.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, mRowList));
		if (mRowList.isEmpty()) {
			tvTrainInfo.setText(Translation.translation(mLanguage, "尚無常用車次, 在時刻表中長按車次即可加入", "No favourite trains yet: long press a train in a timetable"));
		}
	}

	// the station (the list's name) whose Chinese or English name is name, null when none
	String findStation(String name) {
		for (int i = 0; i < mStationList.size(); i++) {
			TrainStationInfo info = mStationInfo.get(mStationList.get(i));
			if (info.nameZh.equals(name) || info.nameEn.equals(name)) return mStationList.get(i);
		}
		return null;
	}

	View.OnClickListener clickQuery = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String from = (String) spTrainFrom.getSelectedItem();
			String to = (String) spTrainTo.getSelectedItem();
			if (from == null || to == null) return;
			if (from.equals(to)) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "起站與迄站相同", "From and To are the same"), Toast.LENGTH_SHORT).show();
				return;
			}
			new QueryTask(from, to).execute();
		}
	};

	// FAVORITETRAIN: a favourite opens its timetable
	AdapterView.OnItemClickListener clickRow = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (!mTrailType.equals("FAVORITETRAIN") || position >= mFavoriteList.size()) return;
			Intent intent = new Intent(mContext, TrainActivity.class);
			intent.putExtra("TRAILTYPE", mFavoriteList.get(position)[0]);
			intent.putExtra("FAVORITE", mFavoriteList.get(position)[1]);
			intent.putExtra("Language", mLanguage);
			intent.putExtra("lagitude", lag);
			intent.putExtra("logitude", log);
			startActivity(intent);
		}
	};

	// a train: kept as a favourite, or let go when it is one
	AdapterView.OnItemLongClickListener longClickRow = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (mTrailType.equals("FAVORITETRAIN") || position >= mNumberList.size()) return false;
			String entry = mNumberList.get(position) + " " + mFromStation + "-" + mToStation;
			if (FavoriteTrain.getFavoriteStopList(mLanguage, mTrailType).contains(entry)) {
				FavoriteTrain.remove(mTrailType, entry);
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "移除常用車次 ", "Removed from favourite trains: ") + entry, Toast.LENGTH_SHORT).show();
			} else {
				FavoriteTrain.add(mTrailType, entry);
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "加入常用車次 ", "Added to favourite trains: ") + entry, Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	};

	// the stations of the type, the nearest first
	private class LoadStationTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			barProgressDialog = WidgetByPassActivity.getProgressBarType(mContext, isFlight() ? "air" : mTrailType.toLowerCase());
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			try {
				synchronized (GetTRAInfo.class) {
					GetTRAInfo.TrailType = mTrailType;
					GetTRAInfo.getBasicTrainInfo(mLanguage, null);
					ArrayList all = GetTRAInfo.getAllTrainStation();
					for (int i = 0; i < all.size(); i++) {
						String name = (String) all.get(i);
						TrainStationInfo info = GetTRAInfo.getTrainStationInfo(name);
						if (info == null) continue;
						mStationList.add(name);
						mStationInfo.put(name, info);
					}
					mClassInfo = new HashMap(GetTRAInfo.trainClassInfo);
				}
				if (lag != 0 || log != 0) {
					int nearest = -1;
					double best = 0;
					for (int i = 0; i < mStationList.size(); i++) {
						TrainStationInfo info = mStationInfo.get(mStationList.get(i));
						double distance = GPSDistance.GetDistance(lag, log, info.lat, info.lon);
						if (nearest < 0 || distance < best) {
							nearest = i;
							best = distance;
						}
					}
					if (nearest > 0) mStationList.add(0, mStationList.remove(nearest));
				}
			} catch (Exception e) {
			}
			return mStationList.size() > 0;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			try {
				if (barProgressDialog != null) barProgressDialog.dismiss();
			} catch (Exception e) {
			}
			if (!success) {
				tvTrainInfo.setText(Translation.translation(mLanguage, "無法取得車站資料", "Station information not available"));
				return;
			}
			ArrayAdapter<String> adapterFrom = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, mStationList);
			adapterFrom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spTrainFrom.setAdapter(adapterFrom);
			ArrayAdapter<String> adapterTo = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, mStationList);
			adapterTo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spTrainTo.setAdapter(adapterTo);
			if (mStationList.size() > 1) spTrainTo.setSelection(1);

			// a favourite: "number from-to"
			if (mFavorite != null) {
				try {
					String[] stations = mFavorite.substring(mFavorite.indexOf(' ') + 1).split("-");
					String from = findStation(stations[0]);
					String to = findStation(stations[1]);
					if (from != null && to != null) {
						spTrainFrom.setSelection(mStationList.indexOf(from));
						spTrainTo.setSelection(mStationList.indexOf(to));
						new QueryTask(from, to).execute();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	// the trains (flights) of today between two stations: number, class (airline), departure, arrival
	private class QueryTask extends AsyncTask<Void, Void, Boolean> {
		String from;
		String to;
		ArrayList<String> rows = new ArrayList<String>();
		ArrayList<String> numbers = new ArrayList<String>();

		public QueryTask(String from, String to) {
			this.from = from;
			this.to = to;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = WidgetByPassActivity.getProgressBarType(mContext, isFlight() ? "air" : mTrailType.toLowerCase());
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			try {
				String fromId = mStationInfo.get(from).id;
				String toId = mStationInfo.get(to).id;
				if (isFlight()) {
					ArrayList flights = FlightScheduleDownloader.downloadRealtimeFlightSchedule(fromId, toId, mTrailType);
					for (int i = 0; i < flights.size(); i++) {
						JSONObject flight = (JSONObject) flights.get(i);
						String airlineId = flight.optString("AirlineID");
						String number = airlineId + flight.optString("FlightNumber");
						String airline = (String) mClassInfo.get(airlineId);
						numbers.add(number);
						rows.add(number + "  " + (airline == null ? "" : airline) + "  " + hhmm(flight.optString("ScheduleDepartureTime")) + " → "
								+ hhmm(flight.optString("ScheduleArrivalTime")) + "  " + flight.optString("DepartureRemark"));
					}
				} else {
					JSONArray trains;
					synchronized (GetTRAInfo.class) {
						GetTRAInfo.TrailType = mTrailType;
						trains = GetTRAInfo.downloadTwoStationDateTraInfo(fromId, toId, mDate, "", "", "", null);
					}
					for (int i = 0; i < trains.length(); i++) {
						JSONObject train = trains.getJSONObject(i);
						JSONObject trainClass = train.optJSONObject("TC");
						String className = (trainClass == null) ? "" : trainClass.optString(mLanguage.equals("En") ? "En" : "Zh_tw");
						numbers.add(train.optString("TN"));
						rows.add(train.optString("TN") + "  " + className + "  " + train.optString("DT") + " → " + train.optString("AT"));
					}
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			try {
				if (barProgressDialog != null) barProgressDialog.dismiss();
			} catch (Exception e) {
			}
			mFromStation = from;
			mToStation = to;
			mRowList = rows;
			mNumberList = numbers;
			lvTrain.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, mRowList));
			if (!success) {
				tvTrainInfo.setText(from + " → " + to + ": " + Translation.translation(mLanguage, "查詢失敗", "query failed"));
			} else if (rows.isEmpty()) {
				tvTrainInfo.setText(from + " → " + to + ": " + Translation.translation(mLanguage, "查無班次", "no trains"));
			} else {
				tvTrainInfo.setText(from + " → " + to + ": " + rows.size() + Translation.translation(mLanguage, " 班 (長按加入常用車次)", " (long press: favourite train)"));
			}
		}
	}

	// "HH:mm" of "yyyy-MM-ddTHH:mm..."
	static String hhmm(String dateTime) {
		if (dateTime == null || dateTime.length() < 16) return "";
		return dateTime.substring(11, 16);
	}
}
