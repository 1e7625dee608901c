package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystembeta.adaptor.AdaptorNearStop;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The near-stop panel of the stop map (ShowOneStopActivity): the routes of the chosen stop group (one transfer
 * platform of ShowNearbyTransferRouteMap) with live arrivals through AdaptorNearStop, refreshed every
 * Config.RefreshTime seconds; a row tap opens RouteStopActivity. Its views are in the host's layout:
 * llMainNearStop (the panel), tvMainNearStopTitle, tvMainNearStopUpdateMsg, lvMainNearStop.
 */
public class MainNearStop {
	Activity mActivity;
	Context mContext;
	String mLanguage;
	LinearLayout mLlPanel;
	TextView mTvTitle;
	TextView mTvUpdateMsg;
	ListView mListView;
	AdaptorNearStop mAdaptorNearStop = null;
	ArrayList<StopInfo> mStopInfoList = null;
	String mPassStopName = null;
	double mLat, mLog;
	String mBearing = null;
	Timer timer1 = null;
	Timer timer2 = null;
	int refreshTimer;
	boolean bFirstTime = true;

	public MainNearStop(Activity activity, Context context, String lang) {
		mActivity = activity;
		mContext = context;
		mLanguage = lang;
		mLlPanel = (LinearLayout) activity.findViewById(R.id.llMainNearStop);
		mTvTitle = (TextView) activity.findViewById(R.id.tvMainNearStopTitle);
		mTvUpdateMsg = (TextView) activity.findViewById(R.id.tvMainNearStopUpdateMsg);
		mListView = (ListView) activity.findViewById(R.id.lvMainNearStop);
		mListView.setOnItemClickListener(clickNearStop);
		hide();
	}

	// only routes that pass this stop are shown (ShowNearbyTransferRouteMap filters them); the panel says so
	public void setPassStopName(String stopName) {
		mPassStopName = stopName;
		showTitle();
	}

	// the stops of the chosen group: one row per route
	public void resetNearStop(ArrayList<StopInfo> stopList) {
		mStopInfoList = stopList;
		if (stopList == null || stopList.size() == 0)
			return;
		mAdaptorNearStop = new AdaptorNearStop(mActivity, mContext, mStopInfoList, false, 0, mLanguage, stopList.get(0).stopId);
		mAdaptorNearStop.setSelectedPlatform(stopList.get(0).transferPlatform);
		mAdaptorNearStop.setStopLocationMap(true);
		mListView.setAdapter(mAdaptorNearStop);
	}

	// the panel shows and the arrivals of its routes download until stopDownloadNearStop
	public void startDownloadNearStop(double lat, double lon, String bearing) {
		mLat = lat;
		mLog = lon;
		mBearing = bearing;
		if (mStopInfoList == null || mStopInfoList.size() == 0)
			return;
		showTitle();
		mLlPanel.setVisibility(View.VISIBLE);
		stopDownloadNearStop();
		Config.downloadEstimateTime.addRouteIdToQueue(mStopInfoList, DownloadEstimateTime.composeNearbyStopFavoriteStop(true, false));
		bFirstTime = true;
		refresh();
		setupRefreshTimer();
	}

	public void hide() {
		mLlPanel.setVisibility(View.GONE);
	}

	public void stopDownloadNearStop() {
		if (timer1 != null)
			timer1.cancel();
		if (timer2 != null)
			timer2.cancel();
		timer1 = null;
		timer2 = null;
	}

	void showTitle() {
		try {
			String title = "";
			if (mStopInfoList != null && mStopInfoList.size() > 0) {
				StopInfo stopInfo = mStopInfoList.get(0);
				title = stopInfo.transferPlatform + " " + stopInfo.name();
				if (mBearing != null && !mBearing.isEmpty())
					title += " (" + mBearing + ")";
			}
			String passStop = ShowNearbyTransferRouteMap.composePassStopSentence(mLanguage, mPassStopName, null);
			if (!passStop.isEmpty())
				title += "<br><small>" + passStop + "</small>";
			mTvTitle.setText(Html.fromHtml(title));
		} catch (Exception e) {
		}
	}

	public void refresh() {
		try {
			Util.refreshArrivalTime(mStopInfoList);
			mAdaptorNearStop.setData(mStopInfoList, true, 0);
			mAdaptorNearStop.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	AdapterView.OnItemClickListener clickNearStop = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int index, long id) {
			try {
				StopInfo s = (StopInfo) a.getItemAtPosition(index);
				if (s.routeId.equals("NOSTOP"))
					return;
				RouteStopActivity.showRouteStop(mContext, s, mLanguage);
			} catch (Exception e) {
			}
		}
	};

	public void setupRefreshTimer() {
		refreshTimer = Config.RefreshTime;
		timer1 = new Timer();
		timer1.schedule(new TimerTask() {
			@Override
			public void run() {
				refreshHandler.obtainMessage(1).sendToTarget();
			}
		}, refreshTimer * 1000, refreshTimer * 1000);
		timer2 = new Timer();
		timer2.schedule(new TimerTask() {
			@Override
			public void run() {
				refreshMsgHandler.obtainMessage(1).sendToTarget();
			}
		}, 1000, 1000);
	}

	public Handler refreshHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			refresh();
			refreshTimer = Config.RefreshTime;
		}
	};

	// every second: the countdown, and the rows again while the first download is not complete
	public Handler refreshMsgHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			try {
				mTvUpdateMsg.setText(Translation.translation(mLanguage, "離下次資料更新 " + refreshTimer + " 秒",
						"Next update in " + refreshTimer + " s"));
				if (refreshTimer > 0)
					refreshTimer--;
				if (!Config.getDownloadComplete(mStopInfoList)) {
					refresh();
				} else if (bFirstTime) {
					refresh();
					bFirstTime = false;
				}
			} catch (Exception e) {
			}
		}
	};
}
