package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.prepareData.BikeInfoLoader;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystembeta.adaptor.AdaptorSearchRouteList;
import com.calretro.busquerysystembeta.recentinfo.RecentCustomRouteAlias;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

// Route search over the routes of the loaded city; TAIWANTRIP="1" lists the Taiwan Trip (台灣好行) routes
public class RouteInputActivity extends Activity {

	Context mContext;
	Activity mActivity;
	String mLanguage = "Zh_tw";
	double lag;
	double log;
	boolean bTaiwanTrip = false;
	ListView listView;
	EditText edRouteInput;
	AdaptorSearchRouteList adapterSearchRouteList;
	ArrayList<RouteInfo> mRouteList = new ArrayList<RouteInfo>();
	ProgressDialog barProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_input);
		mContext = this;
		mActivity = this;

		Intent intent = getIntent();
		lag = intent.getDoubleExtra("lagitude", 0);
		log = intent.getDoubleExtra("logitude", 0);
		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null) mLanguage = "Zh_tw";
		bTaiwanTrip = "1".equals(intent.getStringExtra("TAIWANTRIP"));

		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		if (bTaiwanTrip)
			getActionBar().setTitle(Translation.translation(mLanguage, "台灣好行", "Taiwan Tourist Shuttle"));
		else
			getActionBar().setTitle(Translation.translation(mLanguage, "路線查詢", "Route Search"));

		listView = (ListView) findViewById(R.id.lvRouteInput);
		listView.setOnItemClickListener(lvclickRoute);
		edRouteInput = (EditText) findViewById(R.id.edRouteInput);
		edRouteInput.setHint(Translation.translation(mLanguage, "輸入路線名稱", "Enter a route name"));
		edRouteInput.addTextChangedListener(routeFilter);

		adapterSearchRouteList = new AdaptorSearchRouteList(mContext, mActivity, new ArrayList<RouteInfo>(), mLanguage);
		listView.setAdapter(adapterSearchRouteList);

		if (bTaiwanTrip) {
			new LoadTaiwanTripTask().execute();
		} else {
			mRouteList = getCityRoutes(null);
			showRouteList();
		}
	}

	// the routes of the loaded city (only those in routeIdSet when it is given), sorted by name
	static ArrayList<RouteInfo> getCityRoutes(HashSet routeIdSet) {
		ArrayList<RouteInfo> routes = new ArrayList<RouteInfo>();
		try {
			for (Iterator it = ReadBusInfoDB.getRouteInfoMap().values().iterator(); it.hasNext();) {
				RouteInfo ri = (RouteInfo) it.next();
				if (routeIdSet == null || routeIdSet.contains(ri.routeId)) {
					routes.add(ri);
				}
			}
			Collections.sort(routes, new Comparator<RouteInfo>() {
				@Override
				public int compare(RouteInfo lhs, RouteInfo rhs) {
					return sortRouteName(lhs, rhs);
				}
			});
		} catch (Exception e) {
		}
		return routes;
	}

	// route order: names that start with a number by that number, then the other names
	public static int sortRouteName(RouteInfo lhs, RouteInfo rhs) {
		try {
			if (lhs.startWithDigit && rhs.startWithDigit) {
				long l = Long.parseLong(lhs.shortName);
				long r = Long.parseLong(rhs.shortName);
				if (l != r) {
					return l < r ? -1 : 1;
				}
			} else if (lhs.startWithDigit != rhs.startWithDigit) {
				return lhs.startWithDigit ? -1 : 1;
			}
		} catch (Exception e) {
		}
		int result = lhs.name.compareTo(rhs.name);
		if (result != 0) {
			return result;
		}
		return lhs.routeId.compareTo(rhs.routeId);
	}

	public void showRouteList() {
		String text = edRouteInput.getText().toString().trim().toLowerCase();
		ArrayList<RouteInfo> shown = new ArrayList<RouteInfo>();
		for (int i = 0; i < mRouteList.size(); i++) {
			RouteInfo ri = mRouteList.get(i);
			if (text.isEmpty() || ri.name.toLowerCase().contains(text)
					|| RecentCustomRouteAlias.routeName(ri.routeId).toLowerCase().contains(text)) {
				shown.add(ri);
			}
		}
		adapterSearchRouteList.setData(shown);
		adapterSearchRouteList.notifyDataSetChanged();
	}

	TextWatcher routeFilter = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			showRouteList();
		}
	};

	AdapterView.OnItemClickListener lvclickRoute = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int index, long id) {
			RouteInfo ri = (RouteInfo) a.getItemAtPosition(index);
			Intent intent = new Intent(mContext, RouteStopActivity.class);
			intent.putExtra("RouteID", ri.routeId);
			intent.putExtra("GoBack", 0);
			intent.putExtra("Lagitude", lag);
			intent.putExtra("Logitude", log);
			intent.putExtra("Language", mLanguage);
			startActivity(intent);
		}
	};

	// the Taiwan Trip route ids: the data layer writes them into a file, one a line
	private class LoadTaiwanTripTask extends AsyncTask<Void, Void, ArrayList<RouteInfo>> {
		@Override
		protected void onPreExecute() {
			barProgressDialog = WidgetByPassActivity.getProgressBar(mContext);
		}

		@Override
		protected ArrayList<RouteInfo> doInBackground(Void... params) {
			HashSet routeIdSet = new HashSet();
			try {
				String path = getFilesDir().getAbsolutePath() + "/taiwantrip.txt";
				FileUtil.delete(path, false);
				new BikeInfoLoader().exportTaiwanTripRoutes(path);
				String[] lines = FileUtil.readLine(path);
				if (lines != null) {
					for (int i = 0; i < lines.length; i++) {
						if (!lines[i].trim().isEmpty()) routeIdSet.add(lines[i].trim());
					}
				}
			} catch (Exception e) {
			}
			return getCityRoutes(routeIdSet);
		}

		@Override
		protected void onPostExecute(ArrayList<RouteInfo> result) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {
			}
			mRouteList = result;
			showRouteList();
			if (result.isEmpty())
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無台灣好行路線", "No Taiwan Tourist Shuttle route"), Toast.LENGTH_SHORT).show();
		}
	}

	// started by WidgetByPassActivity for a supervised user: the language switch is the way back to the main screen
	boolean isSupervisedFlow() {
		ComponentName caller = getCallingActivity();
		return caller != null && caller.getClassName().equals(WidgetByPassActivity.class.getName());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.routeinputmenu, menu);
		MenuItem item = menu.findItem(R.id.routeinputmenu_language);
		item.setTitle(mLanguage.equals("En") ? "中文" : "English");
		item.setVisible(isSupervisedFlow());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.routeinputmenu_language) {
			Intent intent = new Intent();
			intent.putExtra("Language", mLanguage.equals("En") ? "Zh_tw" : "En");
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
