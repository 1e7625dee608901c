package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystembeta.adaptor.AdaptorNearStop;
import com.calretro.busquerysystembeta.recentinfo.FavoriteStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The favourite stops of the main screen's chosen tab (MainActivity.mFavoriteStopGroupIndex: 0 all, 1.. a folder of
 * FavoriteStop), one row per route through AdaptorNearStop, with live arrivals refreshed every Config.RefreshTime
 * seconds. A row tap opens RouteStopActivity; the list's context menu is MainActivity's (remove, don't show).
 */
public class MainFavoriteStop {
	Context mContext;
	Activity mActivity;
	String mLanguage;
	ListView mListView = null;
	AdaptorNearStop mAdaptorNearStop = null;
	ArrayList<StopInfo> mStopInfoList = new ArrayList<StopInfo>();
	HashMap<StopInfo, String> mFavoriteKey = new HashMap<StopInfo, String>();	// a row's favourite
	Timer timer = null;
	int mCountDown = 0;

	public MainFavoriteStop(Context context, Activity activity, String lang) {
		mContext = context;
		mActivity = activity;
		mLanguage = lang;
		reLoadFavoriteStop();
	}

	public boolean bHasFavoriteStop() {
		return mStopInfoList.size() > 0;
	}

	// the stops of the chosen tab's favourites: "stopId:routeId" one route, "STOPNAME:..." every route at the stop
	public void reLoadFavoriteStop() {
		ArrayList<StopInfo> stopInfoList = new ArrayList<StopInfo>();
		HashMap<StopInfo, String> favoriteKey = new HashMap<StopInfo, String>();
		int tab = ((MainActivity) mActivity).mFavoriteStopGroupIndex;
		ArrayList<FavoriteStop.FavoriteStopFolderInfo> folders = FavoriteStop.getFolder();
		HashMap<String, String> favorites = tab == 0 ? FavoriteStop.readFavoriteStop()
				: tab <= folders.size() ? FavoriteStop.readFavoriteStop(folders.get(tab - 1).getFolder()) : new HashMap<String, String>();
		for (String key : favorites.keySet()) {
			ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByStopLocationId(favorites.get(key).split("@@")[0]);
			if (stops == null)
				continue;
			for (StopInfo st : stops) {
				if ((key.startsWith("STOPNAME:") || key.equals(st.stopId + ":" + st.routeId)) && !favoriteKey.containsKey(st)) {
					stopInfoList.add(st);
					favoriteKey.put(st, key);
				}
			}
		}
		mStopInfoList = stopInfoList;
		mFavoriteKey = favoriteKey;
		refresh();
	}

	// the favourite of the row leaves FavoriteStop (and the widget)
	public void removeFavoriteStop(int position) {
		FavoriteStop.remove(mFavoriteKey.get(mAdaptorNearStop.getItem(position)));
		FavoriteStop.updateFavoriteStopWidget(mContext);
		ToastCompat.makeText(mContext, Translation.translation("移除常用站牌"), Toast.LENGTH_SHORT).show();
		reLoadFavoriteStop();
		if (!bHasFavoriteStop())
			((View) mListView.getParent()).setVisibility(View.GONE);
	}

	// the rows in the list and their arrivals downloading until stopDownloadFavoriteStop
	public void startDownloadFavoriteStop(ListView listView, double lat, double lon) {
		stopDownloadFavoriteStop();
		mListView = listView;
		mAdaptorNearStop = new AdaptorNearStop(mActivity, mContext, mStopInfoList, true, 0, mLanguage, null);
		listView.setAdapter(mAdaptorNearStop);
		listView.setOnItemClickListener(clickFavoriteStop);
		mActivity.registerForContextMenu(listView);
		Config.downloadEstimateTime.addRouteIdToQueue(mStopInfoList, DownloadEstimateTime.composeNearbyStopFavoriteStop(false, true));
		mCountDown = Config.RefreshTime;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				refreshHandler.obtainMessage(1).sendToTarget();
			}
		}, 1000, 1000);
	}

	public void stopDownloadFavoriteStop() {
		if (timer != null)
			timer.cancel();
		timer = null;
	}

	void refresh() {
		try {
			Util.refreshArrivalTime(mStopInfoList);
			mAdaptorNearStop.setData(mStopInfoList, true, 0);
			mAdaptorNearStop.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	// every second: the rows again every Config.RefreshTime seconds, and while the first download is not complete
	Handler refreshHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (--mCountDown <= 0 || !Config.getDownloadComplete(mStopInfoList)) {
				if (mCountDown <= 0)
					mCountDown = Config.RefreshTime;
				refresh();
			}
		}
	};

	AdapterView.OnItemClickListener clickFavoriteStop = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int index, long id) {
			try {
				StopInfo s = (StopInfo) a.getItemAtPosition(index);
				RouteStopActivity.showRouteStop(mContext, s, mLanguage);
			} catch (Exception e) {
			}
		}
	};
}
