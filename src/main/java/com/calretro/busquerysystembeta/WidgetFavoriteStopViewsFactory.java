package com.calretro.busquerysystembeta;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystembeta.adaptor.AdaptorBusStop;
import com.calretro.busquerysystembeta.recentinfo.FavoriteStop;
import com.calretro.busquerysystembeta.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

// The favourite-stops widget's list (WidgetFavoriteStop, widgetContent): a row a favourite route at a stop
// ("stopId:routeId") and a row a route of a favourite stop group ("STOPNAME:name:lang": the routes at its stop location),
// with its arrival (DownloadEstimateTime.downloadArrivalTimeKernel + Util.refreshArrivalTime, as OnStopSchedule does).
// Names come from the city database, or from FavoriteStop's extra information while it is not loaded.
// A row's fill-in intent (for WidgetFavoriteStop's template) leads through WidgetByPassActivity to RouteStopActivity at
// that stop: WIDGETACTIVITYTYPE "1" (RouteID, StopID, GoBack) or, for a stop group, "2" (StopName, RouteID, Lagitude, Logitude).
public class WidgetFavoriteStopViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	Context mContext;
	String mLanguage = "Zh_tw";
	ArrayList<WidgetRow> mRowList = new ArrayList<WidgetRow>();

	static class WidgetRow {
		String routeId;
		String stopId;
		int goBack;
		String routeName = "";
		String stopName = "";
		double lat;
		double lon;
		boolean bStopGroup;
		StopInfo stopInfo;
	}

	public WidgetFavoriteStopViewsFactory(Context context, Intent intent) {
		mContext = context;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
		mRowList.clear();
	}

	// the favourites and their arrivals (a binder thread: the city database is loaded here when needed)
	@Override
	public void onDataSetChanged() {
		ArrayList<WidgetRow> rows = new ArrayList<WidgetRow>();
		try {
			Config.rootPath = mContext.getFilesDir().getAbsolutePath();
			RecentFilterNearStopHint.resetfile();
			DBResource.readConfig(mContext, false);
			mLanguage = RecentFilterNearStopHint.readRecentMode(30);
			if (mLanguage == null) {
				mLanguage = mContext.getResources().getString(R.string.language);
			}
			if (Config.bValidInstallPackage && !ReadBusInfoDB.isInitialized()) {
				DBResource.initialKernel(mContext, mLanguage);
			}
			boolean bDB = ReadBusInfoDB.isInitialized();

			HashMap<String, String> favorite = FavoriteStop.readFavoriteStop();
			HashMap<String, String> extraInfo = FavoriteStop.readExtraInfoMap();
			for (String key : favorite.keySet()) {
				String value = favorite.get(key);
				if (key.startsWith("STOPNAME:")) {
					// value "stopLocationId@@lat@@lon@@routeName^^routeName..."
					String[] items = value.split("@@");
					String stopName = key.substring(9, key.lastIndexOf(':'));
					ArrayList<StopInfo> list = bDB ? ReadStopInfo.getStopInfoByStopLocationId(items[0]) : null;
					if (list == null || list.isEmpty()) {
						WidgetRow row = new WidgetRow();
						row.bStopGroup = true;
						row.stopName = stopName;
						row.routeName = (items.length > 3) ? items[3].replace("^^", " ") : "";
						rows.add(row);
						continue;
					}
					for (int i = 0; i < list.size(); i++) {
						StopInfo st = list.get(i);
						WidgetRow row = new WidgetRow();
						row.bStopGroup = true;
						row.routeId = st.routeId;
						row.stopId = st.stopId;
						row.goBack = Integer.parseInt(st.goBack);
						row.routeName = RecentCustomRouteAlias.routeName(st.routeId);
						row.stopName = stopName;
						row.lat = Double.parseDouble(items[1]);
						row.lon = Double.parseDouble(items[2]);
						row.stopInfo = st;
						rows.add(row);
					}
				} else {
					// key "stopId:routeId", value stopLocationId
					int pos = key.indexOf(':');
					if (pos <= 0) {
						continue;
					}
					WidgetRow row = new WidgetRow();
					row.stopId = key.substring(0, pos);
					row.routeId = key.substring(pos + 1);
					row.stopInfo = bDB ? findStopInfo(row.routeId, row.stopId, value) : null;
					if (row.stopInfo != null) {
						row.routeName = RecentCustomRouteAlias.routeName(row.routeId);
						row.stopName = row.stopInfo.name();
						row.goBack = Integer.parseInt(row.stopInfo.goBack);
					} else if (extraInfo.get(key) != null) {
						// "routeName@@stopName@@goBack@@sequenceNo"
						String[] items = extraInfo.get(key).split("@@");
						row.routeName = items[0];
						row.stopName = items[1];
						row.goBack = Integer.parseInt(items[2]);
					}
					rows.add(row);
				}
			}

			if (Config.bValidInstallPackage) {
				downloadArrivalTime(rows);
			}
		} catch (Exception e) {
		}
		mRowList = rows;
	}

	static StopInfo findStopInfo(String routeId, String stopId, String stopLocationId) {
		ArrayList<StopInfo> list = ReadStopInfo.getStopInfoByStopLocationId(stopLocationId);
		if (list == null) {
			list = ReadStopInfo.getStopInfoByRouteId(routeId);
		}
		if (list == null) {
			return null;
		}
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).routeId.equals(routeId) && list.get(i).stopId.equals(stopId)) {
				return list.get(i);
			}
		}
		return null;
	}

	// one download a route (or stop queue) of the rows, then the estimates into their stops
	static void downloadArrivalTime(ArrayList<WidgetRow> rows) {
		ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
		HashSet<String> queueIds = new HashSet<String>();
		DownloadEstimateTime estimateTime = new DownloadEstimateTime();
		for (int i = 0; i < rows.size(); i++) {
			StopInfo st = rows.get(i).stopInfo;
			if (st == null) {
				continue;
			}
			stops.add(st);
			String queueId = DownloadEstimateTime.isEstimateTimeByStopIdCity(st.routeId) ? DownloadEstimateTime.downloadQueueId(st) : st.routeId;
			if (queueIds.add(queueId)) {
				estimateTime.downloadArrivalTimeKernel(queueId, "", true);
			}
		}
		Util.refreshArrivalTime(stops);
	}

	@Override
	public int getCount() {
		return mRowList.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_favoritestop_row);
		if (position >= mRowList.size()) {
			return rv;
		}
		WidgetRow row = mRowList.get(position);
		rv.setTextViewText(R.id.widgetRowRouteName, row.routeName);
		rv.setTextViewText(R.id.widgetRowStopName, row.stopName);
		if (row.stopInfo != null) {
			rv.setTextViewText(R.id.widgetRowArrivalTime, Html.fromHtml(AdaptorBusStop.getEstimateTimeString(row.stopInfo, mLanguage, false).replace("⟳", "")));
		} else {
			rv.setTextViewText(R.id.widgetRowArrivalTime, "");
		}

		if (row.routeId != null) {
			Intent fillInIntent = new Intent();
			fillInIntent.putExtra("Language", mLanguage);
			fillInIntent.putExtra("RouteID", row.routeId);
			if (row.bStopGroup) {
				fillInIntent.putExtra("WIDGETACTIVITYTYPE", "2");
				fillInIntent.putExtra("StopName", row.stopName);
				fillInIntent.putExtra("Lagitude", row.lat);
				fillInIntent.putExtra("Logitude", row.lon);
			} else {
				fillInIntent.putExtra("WIDGETACTIVITYTYPE", "1");
				fillInIntent.putExtra("StopID", row.stopId);
				fillInIntent.putExtra("GoBack", row.goBack);
			}
			rv.setOnClickFillInIntent(R.id.widgetRow, fillInIntent);
		}
		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	// the shortcut buttons under the list (widgetLight): route search and nearby stops, ShortCut's app functions through
	// WidgetByPassActivity; noShowShortcut 1: no buttons; stroke not 0: outlined labels (on a picture background)
	public void setShortcutIntent(RemoteViews widgetView, int noShowShortcut, int stroke) {
		widgetView.removeAllViews(R.id.widgetLight);
		if (noShowShortcut == 1) {
			widgetView.setViewVisibility(R.id.widgetLight, View.GONE);
			return;
		}
		widgetView.setViewVisibility(R.id.widgetLight, View.VISIBLE);
		String lang = WidgetFavoriteStop.mLanguage;
		String[] functions = { "ROUTESEARCH", "NEARSTOP" };
		String[] labels = { Translation.translation(lang, "路線查詢", "Route Search"), Translation.translation(lang, "附近站牌", "Nearby Stops") };
		for (int i = 0; i < functions.length; i++) {
			RemoteViews button = new RemoteViews(mContext.getPackageName(),
					(stroke != 0) ? R.layout.widget_favoritestop_shortcut_stroke : R.layout.widget_favoritestop_shortcut);
			button.setTextViewText(R.id.widgetShortcut, labels[i]);
			Intent intent = ShortCut.getAppFunctionIntent(mContext, functions[i], "3", null);
			intent.putExtra("Language", lang);
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 153 + i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			button.setOnClickPendingIntent(R.id.widgetShortcut, pendingIntent);
			widgetView.addView(R.id.widgetLight, button);
		}
	}
}
