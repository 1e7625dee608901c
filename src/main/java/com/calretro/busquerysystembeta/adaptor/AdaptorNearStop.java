/*
 * Backs a list of bus stops and the routes that serve them, in one of two modes set by the
 * constructor. Location mode groups nearby stops by name and sorts the groups by distance from the
 * user's position. Each group becomes a header row followed by one summary row of route names.
 * Route mode lists the routes at a stop, optionally filtered by direction, ordered by name or
 * arrival time and split by transfer platform. Both setData overloads rebuild stopInfoList,
 * directionPosition and dividerPosition together, and getView reads all three by position. The
 * favorite button in getView writes to FavoriteStop, and the dismiss listeners refresh its icon.
 */
package com.calretro.busquerysystembeta.adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.ArrivalTimeDownloader;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystembeta.ArrivalTimeColor;
import com.calretro.busquerysystembeta.Config;
import com.calretro.busquerysystembeta.FontFace;
import com.calretro.busquerysystembeta.R;
import com.calretro.busquerysystembeta.RouteInputActivity;
import com.calretro.busquerysystembeta.RouteStopActivity;
import com.calretro.busquerysystembeta.SelectFavoriteStopFolder;
import com.calretro.busquerysystembeta.ShowDetailInfo;
import com.calretro.busquerysystembeta.ToastCompat;
import com.calretro.busquerysystembeta.Translation;
import com.calretro.busquerysystembeta.recentinfo.FavoriteStop;
import com.calretro.busquerysystembeta.recentinfo.RecentBoldFace;
import com.calretro.busquerysystembeta.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystembeta.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystembeta.recentinfo.RecentFontSize;
import com.calretro.busquerysystembeta.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystembeta.recentinfo.RecentStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 显示附近站牌
 * 
 */
public class AdaptorNearStop extends BaseAdapter {
	// 本地化语言
	public String						mLanguage;

	int									defaultTextWidth	= -1;

	// 背景
	public Integer						stopBackgroundColor;
	public Integer						stopTextColor;
	/**
	 * Route-row colors, the counterpart of the stop-name colors above; getBackgroundColor fills
	 * all four from RecentStyle, and getView applies them to route rows in location mode.
	 */
	public Integer						routeBackgroundColor;
	public Integer						routeTextColor;

	// 文字大小（使用者自訂）
	public int							mRecentFontIndex	= 0;

	/**
	 * Copied from RecentShowNextBus at construction; getView keeps a next-bus time for non-Taiwan
	 * routes only when this is true and Config.showNextBus is not "0".
	 */
	boolean								mShowNextBusFlag	= false;

	/**
	 * Passed to FontFace.setFont for the arrival-time views when a row is first inflated, so a
	 * change applied through setFontSize reaches only rows inflated afterwards.
	 */
	boolean								bBoldFace			= false;

	/**
	 * Transfer platform to highlight; getView gives the transfer index circle the light-red
	 * background when a row's transferPlatform equals this value.
	 */
	String								selectedPlatform	= null;

	// 用来储存附近的站牌
	public ArrayList<StopInfo>			stopInfoList;
	/**
	 * Stop name mapped to the StopInfo entries that share it, as passed to the location-mode
	 * constructor; the header favorite button reads it to build the route list stored with a
	 * stop-name favorite.
	 */
	HashMap<String, ArrayList<StopInfo>> mNearStop;
	Activity							activity;
	Context								mContext;
	/**
	 * Positions in stopInfoList that are stop header rows. Only location-mode setData fills it,
	 * with one index per non-empty group, so it stays empty in route mode.
	 */
	public ArrayList<Integer>			directionPosition;
	// 我的位置
	double								mLat, mLog;
	// 常用站牌
	public HashMap<String, String>		favoriteStop;

	// 是否只顯示路線（根據座標找到的附近站牌地圖）
	boolean								bDisplayRouteOnly;
	// 轉乘路線
	public String						mShowTransferRoute;
	// 顯示站牌的座標與地圖
	public boolean						mShowStopLocationMap	= false;
	// 路線與站牌的下一班公車時間
	public HashMap<String, HashMap<String, String>> mStopIdNextBusTimeMap	= null;
	/**
	 * Pairs a stop group's name with its first StopInfo and its distance from the user, so setData
	 * can sort the groups by distance and then look each group up again by name.
	 */
	public class StopDistance {
		public StopDistance(StopInfo stopInfo2, String stop2, double distance2) {
			stopInfo = stopInfo2;
			distance = distance2;
			stop = stop2;
		}
		StopInfo	stopInfo;
		double		distance;
		String		stop;
	}

	/**
	 * Indexes i where row i and row i+1 have different transfer platforms; getView shows the
	 * divider line under each such row.
	 */
	HashSet<Integer>	dividerPosition	= new HashSet<Integer>();

	/**
	 * Set by the favorite button's click listener and read by the dismiss listeners, so the icon
	 * that is refreshed belongs to the button that opened the folder dialog.
	 */
	View				mClickedFavoriteStopView;

	// 加入常用站牌後更新圖示
	DialogInterface.OnDismissListener	onAddFavoriteStopDismissListener	= new DialogInterface.OnDismissListener() {
		// Rereads the favorites after the folder dialog closes, because only the dialog knows
		// whether the stop was added. The refreshed icon uses the "stopId:routeId" key taken from
		// the button's tag, which getView sets to the row's StopInfo. Any exception leaves the
		// icon unchanged.
		@Override
		public void onDismiss(DialogInterface dialog) {
			try
			{
				favoriteStop = FavoriteStop.readFavoriteStop();

				View buttonView = mClickedFavoriteStopView;
				StopInfo stopInfo = (StopInfo) buttonView.getTag();

				Drawable icon = null;

				if (favoriteStop.keySet().contains(stopInfo.stopId + ":" + stopInfo.routeId))
				{
					icon = activity.getResources().getDrawable(R.drawable.favorite48);
				}
				else
				{
					icon = activity.getResources().getDrawable(R.drawable.favoriteempty48);
				}
				((ImageButton) buttonView).setImageDrawable(icon);
			} catch (Exception e)
			{
			}
		};
	};
	// 加入常用站牌後更新圖示（點選站名）
	DialogInterface.OnDismissListener	onAddFavoriteStopNameDismissListener	= new DialogInterface.OnDismissListener() {
		// Same refresh as the listener above for header rows, whose favorite key is "STOPNAME:"
		// plus the stop name and the language, so one entry covers every route at that stop name.
		@Override
		public void onDismiss(DialogInterface dialog) {
			try
			{
				favoriteStop = FavoriteStop.readFavoriteStop();

				View buttonView = mClickedFavoriteStopView;
				StopInfo stopInfo = (StopInfo) buttonView.getTag();

				Drawable icon = null;
				String name = "STOPNAME" + ":" + stopInfo.name() + ":" + mLanguage;

				if (favoriteStop.keySet().contains(name))
				{
					icon = activity.getResources().getDrawable(R.drawable.favorite48);
				}
				else
				{
					icon = activity.getResources().getDrawable(R.drawable.favoriteempty48);
				}

				((ImageButton) buttonView).setImageDrawable(icon);
			} catch (Exception e)
			{
			}
		};
	};

	/**
	 * Location-mode constructor: it reads the display preferences and the user position, turns on
	 * bDisplayRouteOnly and clears the transfer stop. It then loads colors and favorites and
	 * builds the rows through the distance-sorting setData. The sort flag only matters when
	 * bDisplayRouteOnly is false, which this constructor never leaves it as.
	 */
	public AdaptorNearStop(Activity activity, Context mContext, double mLat, double mLog,
			HashMap<String, ArrayList<StopInfo>> mNearStop, boolean sort, String language) {
		mLanguage = language;
		// 系統偏好
		// 是否粗體
		this.bBoldFace = RecentBoldFace.getBoldFace();
		// 文字大小
		mRecentFontIndex = RecentFontSize.getFontIndex();// 此處為使用者選擇的文字大小
		// A first city id of "hkb" replaces the user's font choice with the whole-route font
		// index; a null or empty city list keeps the user's choice.
		if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb"))
		{
			mRecentFontIndex = RecentFontSize.getHkWholeRouteFontIndex();
		}
		// 是否顯示下一班
		mShowNextBusFlag = RecentShowNextBus.bShowNextBus();
		// 路線名稱
		RecentCustomRouteColor.readRouteColor();
		// The alias table is loaded before setData, because the route-name sorting and the summary
		// rows compare names through RecentCustomRouteAlias.routeName.
		RecentCustomRouteAlias.readRouteAlias();
		// 我的位置
		this.mLat = mLat;
		this.mLog = mLog;
		// 附近站牌
		this.mNearStop = mNearStop;
		// Activity
		this.activity = activity;
		this.mContext = mContext;

		// 是否只顯示路線（根據座標找到的附近站牌地圖）
		bDisplayRouteOnly = true;
		// 轉乘路線
		mShowTransferRoute = null;
		// 顯示站牌的座標與地圖
		mShowStopLocationMap = false;

		// 載入顏色
		getBackgroundColor();

		// 取得常用站牌列表
		favoriteStop = FavoriteStop.readFavoriteStop();

		// 載入資料，排序
		setData(mLat, mLog, mNearStop, sort);
	}

	/**
	 * Route-mode constructor. routeDirection 0 keeps every route, 1 keeps goBack "0" and 2 keeps
	 * goBack "1". stopId is stored as mShowTransferRoute, and a non-null value turns on
	 * transfer-platform grouping in setData and in getView. It leaves mNearStop, mLat and mLog
	 * unset.
	 */
	public AdaptorNearStop(Activity activity, Context mContext, ArrayList<StopInfo> nearStopArray, boolean sort,
			int routeDirection, String language, String stopId) {
		mLanguage = language;

		// 系統偏好
		// 是否粗體
		this.bBoldFace = RecentBoldFace.getBoldFace();
		// 文字大小
		mRecentFontIndex = RecentFontSize.getFontIndex();// 此處為使用者選擇的文字大小

		if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb"))
		{
			mRecentFontIndex = RecentFontSize.getHkWholeRouteFontIndex();
		}
		// 是否顯示下一班
		mShowNextBusFlag = RecentShowNextBus.bShowNextBus();
		// Activity
		this.activity = activity;
		this.mContext = mContext;

		// 是否只顯示路線（根據座標找到的附近站牌地圖）
		bDisplayRouteOnly = false;
		// 轉乘路線
		this.mShowTransferRoute = stopId;
		// 顯示站牌的座標與地圖
		mShowStopLocationMap = false;

		// 載入顏色
		getBackgroundColor();

		// 取得常用站牌列表
		favoriteStop = FavoriteStop.readFavoriteStop();
		// 載入資料，排序
		setData(nearStopArray, sort, routeDirection);
	}

	/**
	 * Loads the four list colors, using the given hex defaults when nothing is saved. If readColor
	 * throws, the remaining fields keep their earlier values, which are null on the first call.
	 */
	public void getBackgroundColor() {
		try
		{
			stopBackgroundColor = RecentStyle.readColor("nearstopnamebackground", "#66aecc");
			stopTextColor = RecentStyle.readColor("nearstopnamecolor", "#ffffff");

			routeBackgroundColor = RecentStyle.readColor("nearstoproutebackground", "#ffffff");
			routeTextColor = RecentStyle.readColor("nearstoproutecolor", "#000000");
		} catch (Exception e)
		{
		}
	}

	// 載入附近站牌
	public void setData(double mLat, double mLog, HashMap<String, ArrayList<StopInfo>> mNearStop2, boolean sort) {

		// 清空路線清單
		dividerPosition = new HashSet<Integer>();
		// All three lists are replaced, not cleared, so a caller still holding the old
		// stopInfoList from getStopInfoList keeps the previous rows.
		directionPosition = new ArrayList<Integer>();
		stopInfoList = new ArrayList<StopInfo>();

		// 沒有附近站牌
		if (mNearStop2 == null)
		{
			// A null map leaves the adapter empty, while an empty map adds the "no nearby stop"
			// message row.
			return;
		}
		// 沒有附近站牌
		if (mNearStop2.size() == 0)
		{
			setNoNearStop();
			return;
		}

		// 以战牌距離排序
		ArrayList<StopDistance> stopName = new ArrayList<StopDistance>();
		// Each group is measured by its first StopInfo only. An empty group gets the sentinel
		// distance 999999999 so it sorts last, and the loop below skips it anyway. For distances
		// 120, 40 and an empty group the order becomes 40, 120, sentinel.
		for (String name : mNearStop2.keySet())
		{
			double distance = 999999999;
			ArrayList<StopInfo> si = mNearStop2.get(name);
			if (si.size() > 0)
			{
				distance = GPSDistance.GetDistance(mLat, mLog, si.get(0).lat(), si.get(0).log());
			}
			stopName.add(new StopDistance(si.size() > 0 ? si.get(0) : null, name, distance));
		}
		// Equal distances compare as 0, and Collections.sort is stable, so groups at the same
		// distance keep the map's key iteration order.
		Collections.sort(stopName, new Comparator<StopDistance>() {
			@Override
			public int compare(StopDistance lhs, StopDistance rhs) {
				if (lhs.distance > rhs.distance)
				{
					return 1;
				}
				else if (lhs.distance < rhs.distance)
				{
					return -1;
				} else
				{
					return 0;
				}
			}
		});

		// countIndex tracks the position the next row will take in stopInfoList, so the header
		// indexes stored in directionPosition line up with getView positions.
		int countIndex = 0;
		for (int i = 0; i < stopName.size(); i++)
		{
			ArrayList<StopInfo> nearStopArray = mNearStop2.get(stopName.get(i).stop);

			// 沒有附近站牌
			if (nearStopArray == null || nearStopArray.size() == 0)
			{
				continue;
			}

			// 載入附近站牌
			StopInfo si = nearStopArray.get(0);
			// The group's first StopInfo becomes the header row; getView draws it as the stop name
			// with its distance because its position is in directionPosition.
			this.directionPosition.add(countIndex++);
			this.stopInfoList.add(si);// 總標題

			ArrayList<StopInfo> stopInfoArraySortByName = new ArrayList<StopInfo>();
			// 直接排序
			for (int j = 0; j < nearStopArray.size(); j++)
			{
				StopInfo stopInfo = nearStopArray.get(j);
				// Routes whose id starts with "wil" can be listed more than once for the same
				// stop; ShowDetailInfo.checkExistStopInfo decides whether an equal entry was
				// already kept, and such duplicates are dropped.
				if (stopInfo.routeId.startsWith("wil") && ShowDetailInfo.checkExistStopInfo(stopInfoArraySortByName, stopInfo))
				{
					continue;
				}
				stopInfoArraySortByName.add(stopInfo);
			}

			// 排序
			if (bDisplayRouteOnly)
			{

				// 附近站牌，当按“路线”选择时
				Collections.sort(stopInfoArraySortByName, new Comparator<StopInfo>() {
					@Override
					public int compare(StopInfo lhs, StopInfo rhs) {
						// Entries without a route name compare as equal, so the stable sort leaves
						// them where they are.
						if (lhs == null || rhs == null || lhs.routeName() == null || rhs.routeName() == null)
						{
							return 0;
						}
						return RecentCustomRouteAlias.routeName(lhs.routeId).compareTo(RecentCustomRouteAlias.routeName(rhs.routeId));
					}
				});

				// Builds one comma-separated line of distinct route names for the group, skipping
				// an entry when either its route id or its alias was already seen. Sorted aliases
				// "10", "10", "2" give "10, 2", because string order puts "10" before "2".
				// stopLocationId ends up as the one from the last route added.
				ArrayList<String> routeId = new ArrayList<String>();
				ArrayList<String> allRouteName = new ArrayList<String>();
				StringBuilder routeNameString = new StringBuilder();
				String stopLocationId = "";

				for (int j = 0; j < stopInfoArraySortByName.size(); j++)
				{
					StopInfo stopInfo = stopInfoArraySortByName.get(j);
					if (routeId.contains(stopInfo.routeId) == false && allRouteName.contains(RecentCustomRouteAlias.routeName(stopInfo.routeId)) == false)
					{
						routeId.add(stopInfo.routeId);
						allRouteName.add(RecentCustomRouteAlias.routeName(stopInfo.routeId));
						if (!routeNameString.toString().isEmpty())
						{
							routeNameString.append(", ");
						}
						routeNameString.append(RecentCustomRouteAlias.routeName(stopInfo.routeId));
						stopLocationId = stopInfo.stopLocationId;
					}
				}
				// The summary is stored as a synthetic StopInfo. getView shows non-header rows in
				// location mode through their stopId field, and the row adds one to countIndex so
				// the next header index stays right.
				si = new StopInfo("", routeNameString.toString(), stopLocationId, "0", 0, 0, null, null);
				this.stopInfoList.add(si);
				countIndex++;

			} else
			{
				// 直接排序
				if (sort == false)
				{
					// Used when bDisplayRouteOnly is false and sort is false: routes in the group
					// are ordered by alias text.
					Collections.sort(stopInfoArraySortByName, new Comparator<StopInfo>() {
						@Override
						public int compare(StopInfo lhs, StopInfo rhs) {

							if (RecentCustomRouteAlias.routeName(lhs.routeId).compareTo(
									RecentCustomRouteAlias.routeName(rhs.routeId)) > 0)
							{
								return 1;
							}
							else if (RecentCustomRouteAlias.routeName(lhs.routeId).compareTo(
									RecentCustomRouteAlias.routeName(rhs.routeId)) < 0)
							{
								return -1;
							} else
							{
								return 0;
							}
						}
					});
				}
				// 以到站時間排序
				else
				{
					// 將 -999999 到 -900000 的時間變回正常，避免排序到到站列表上方
					Date d = new Date();
					// Current time as zero-padded "HH:mm", for example 9:05 gives "09:05". It is
					// passed to ShowDetailInfo.diffHHMM to rank routes that have no estimate but
					// do have platform text.
					final String cmpTime = String.format("%02d", d.getHours()) + ":" + String.format("%02d", d.getMinutes());

					for (StopInfo stopInfo : stopInfoArraySortByName)
					{
						// Shifts codes before sorting so they rank below real estimates: -98
						// becomes 99999, and any other negative value v becomes v + 999999. For
						// example -999990 becomes 9 and -5 becomes 999994. The loop after the sort
						// undoes the shift.
						if (stopInfo.estimateTime == -98)
						{
							stopInfo.estimateTime = 99999;
						}
						else if (stopInfo.estimateTime < 0)
						{
							stopInfo.estimateTime = stopInfo.estimateTime + 999999;
						}
					}

					// 以預估時間排序
					Collections.sort(stopInfoArraySortByName, new Comparator<StopInfo>() {
						@Override
						public int compare(StopInfo lhs, StopInfo rhs) {

							// Compares the shifted estimates. A 99999 entry with non-empty
							// platform text is ranked by diffHHMM(cmpTime, platform) instead, so
							// scheduled departures mix in with live estimates.
							int estimateTime = lhs.estimateTime;
							int estimateTime2 = rhs.estimateTime;

							// 沒有預估時間
							if (lhs.estimateTime == 99999 && lhs.platform != null && !lhs.platform.isEmpty())
							{
								estimateTime = ShowDetailInfo.diffHHMM(cmpTime, lhs.platform);
							}
							if (rhs.estimateTime == 99999 && rhs.platform != null && !rhs.platform.isEmpty())
							{
								estimateTime2 = ShowDetailInfo.diffHHMM(cmpTime, rhs.platform);
							}

							// 比較時間
							if (estimateTime > estimateTime2)
							{
								return 1;
							}
							else if (estimateTime < estimateTime2)
							{
								return -1;
							} else
							{
								return 0;
							}
						}
					});

					// Restores the codes changed before the sort: 99999 goes back to -98 and
					// anything above 900000 loses 999999, so 999994 returns to -5. Values brought
					// into range, such as 9 from -999990, stay as they are.
					for (StopInfo stopInfo : stopInfoArraySortByName)
					{
						if (stopInfo.estimateTime == 99999)
						{
							stopInfo.estimateTime = -98;
						}
						else if (stopInfo.estimateTime > 900000)
						{
							stopInfo.estimateTime = stopInfo.estimateTime - 999999;
						}
					}
				}

				// Unlike location mode, every route entry of the group becomes its own row, and
				// countIndex advances by the same count.
				this.stopInfoList.addAll(stopInfoArraySortByName);
				countIndex += stopInfoArraySortByName.size();
			}
		}

		// 設定分隔位置
		setDividerPosition();
	}

	// 是否顯示站牌的座標與地圖
	public void setStopLocationMap(boolean visible) {
		this.mShowStopLocationMap = visible;
	}

	// 載入站牌路線（預估時間）
	public void setData(ArrayList<StopInfo> nearStopArray, boolean sort, int routeDirection) {
		// 清空路線清單
		dividerPosition = new HashSet<Integer>();
		// Route mode rebuilds the same three lists. directionPosition stays empty here, so getView
		// never draws a header row for these rows.
		directionPosition = new ArrayList<Integer>();
		stopInfoList = new ArrayList<StopInfo>();
		// 沒有資料
		if (nearStopArray == null)
		{
			// With empty input only location mode adds the "no nearby stop" row; route mode stays
			// empty.
			return;
		}

		// 沒有資料
		if (nearStopArray.size() == 0)
		{
			if (bDisplayRouteOnly)
			{
				setNoNearStop();
			}
			return;
		}

		// 根據方向來載入路線
		if (nearStopArray.size() > 0)
		{
			for (int j = 0; j < nearStopArray.size(); j++)
			{
				StopInfo si = nearStopArray.get(j);
				if (si != null)
				{
					try
					{
						// 全部路線都列出來
						if (routeDirection == 0)
						{
							stopInfoList.add(si);
						}
						// 去程
						else if (routeDirection == 1 && si.goBack.equals("0"))
						{
							stopInfoList.add(si);
						}
						// 返程
						else if (routeDirection == 2 && si.goBack.equals("1"))
						{
							stopInfoList.add(si);
						}
					} catch (Exception e)
					{

					}
				}
			}
		}

		// 直接排序
		if (sort == false)
		{
			if (mShowTransferRoute != null)
			{
				try
				{
					// 以轉乘站牌排序，如果轉乘站牌相同，則以路線名稱排序
					Collections.sort(this.stopInfoList, new Comparator<StopInfo>() {
						// Orders rows by transfer platform first, so rows sharing a platform sit
						// together for setDividerPosition. Ties use
						// RouteInputActivity.sortRouteName when both routes are in the database
						// and alias text otherwise. An exception thrown during the sort is caught,
						// and the list keeps whatever order it has reached.
						@Override
						public int compare(StopInfo lhs, StopInfo rhs) {
							if (lhs.transferPlatform.equals(rhs.transferPlatform) == false)
							{
								return lhs.transferPlatform.compareTo(rhs.transferPlatform);
							}
							else
							{

								try
								{
									// A database lookup that throws or returns null falls through
									// to the alias comparison below, so every pair still gets an
									// order.
									RouteInfo lhsRoute = ReadBusInfoDB.getRouteInfo(lhs.routeId);
									RouteInfo rhsRoute = ReadBusInfoDB.getRouteInfo(rhs.routeId);
									if (lhsRoute != null && rhsRoute != null)
									{
										return RouteInputActivity.sortRouteName(lhsRoute, rhsRoute);
									}
								} catch (Exception e)
								{

								}
							}

							return RecentCustomRouteAlias.routeName(lhs.routeId).compareTo(RecentCustomRouteAlias.routeName(rhs.routeId));
						}
					});
				} catch (Exception e)
				{
				}
			} else
			{
				// Without a transfer stop, rows are ordered by route through the same
				// database-then-alias rule, ignoring platforms.
				Collections.sort(this.stopInfoList, new Comparator<StopInfo>() {
					@Override
					public int compare(StopInfo lhs, StopInfo rhs) {
						try
						{
							RouteInfo lhsRoute = ReadBusInfoDB.getRouteInfo(lhs.routeId);
							RouteInfo rhsRoute = ReadBusInfoDB.getRouteInfo(rhs.routeId);
							if (lhsRoute != null && rhsRoute != null)
							{
								return RouteInputActivity.sortRouteName(lhsRoute, rhsRoute);
							}
						} catch (Exception e)
						{

						}

						return RecentCustomRouteAlias.routeName(lhs.routeId).compareTo(RecentCustomRouteAlias.routeName(rhs.routeId));
					}
				});
			}

		}
		// 以到站時間排序
		else
		{
			// Same shift as in location mode: -98 becomes 99999 and other negatives v become v +
			// 999999, so codes sort after real estimates. The loop after the sort restores them.
			for (StopInfo stopInfo : this.stopInfoList)
			{
				if (stopInfo.estimateTime == -98)
				{
					stopInfo.estimateTime = 99999;
				}
				else if (stopInfo.estimateTime < 0)
				{
					stopInfo.estimateTime = stopInfo.estimateTime + 999999;
				}
			}
			Date d = new Date();
			final String cmpTime = String.format("%02d", d.getHours()) + ":" + String.format("%02d", d.getMinutes());

			// 以轉乘站牌排序
			if (mShowTransferRoute != null)
			{
				try
				{
					// 以轉乘站牌排序，如果轉乘站牌相同，則以預估時間排序
					Collections.sort(this.stopInfoList, new Comparator<StopInfo>() {
						// Platform first, then the shifted estimate, with diffHHMM ranking 99999
						// entries that carry platform text, so each platform block lists its
						// soonest arrivals first.
						@Override
						public int compare(StopInfo lhs, StopInfo rhs) {
							if (lhs.transferPlatform.equals(rhs.transferPlatform) == false)
							{
								return lhs.transferPlatform.compareTo(rhs.transferPlatform);
							} else
							{
								int estimateTime = lhs.estimateTime;
								int estimateTime2 = rhs.estimateTime;

								// 沒有預估時間
								if (lhs.estimateTime == 99999 && lhs.platform != null && !lhs.platform.isEmpty())
								{
									estimateTime = ShowDetailInfo.diffHHMM(cmpTime, lhs.platform);
								}
								if (rhs.estimateTime == 99999 && rhs.platform != null && !rhs.platform.isEmpty())
								{
									estimateTime2 = ShowDetailInfo.diffHHMM(cmpTime, rhs.platform);
								}

								// 比較時間
								if (estimateTime > estimateTime2)
								{
									return 1;
								}
								else if (estimateTime < estimateTime2)
								{
									return -1;
								} else
								{
									return 0;
								}
							}
						}
					});
				} catch (Exception e)
				{
				}
			}
			// 不以轉乘站牌排序
			else
			{
				Collections.sort(this.stopInfoList, new Comparator<StopInfo>() {
					@Override
					public int compare(StopInfo lhs, StopInfo rhs) {

						int estimateTime = lhs.estimateTime;
						int estimateTime2 = rhs.estimateTime;

						// 沒有預估時間
						if (lhs.estimateTime == 99999 && lhs.platform != null && !lhs.platform.isEmpty())
						{
							estimateTime = ShowDetailInfo.diffHHMM(cmpTime, lhs.platform);
						}
						if (rhs.estimateTime == 99999 && rhs.platform != null && !rhs.platform.isEmpty())
						{
							estimateTime2 = ShowDetailInfo.diffHHMM(cmpTime, rhs.platform);
						}

						// 比較時間
						if (estimateTime > estimateTime2)
						{
							return 1;
						}
						else if (estimateTime < estimateTime2)
						{
							return -1;
						} else
						{
							return 0;
						}
					}
				});
			}

			// Undoes the shift so getView sees the original codes: 99999 goes back to -98 and
			// values above 900000 lose 999999.
			for (StopInfo stopInfo : this.stopInfoList)
			{
				if (stopInfo.estimateTime == 99999)
				{
					stopInfo.estimateTime = -98;
				}
				else if (stopInfo.estimateTime > 900000)
				{
					stopInfo.estimateTime = stopInfo.estimateTime - 999999;
				}
			}
		}

		// 設定分隔位置
		setDividerPosition();
	}

	// 設定轉乘站牌分隔位置
	public void setDividerPosition() {
		// 設定分隔位置
		try
		{
			// Rebuilt from scratch on every call, so earlier positions never linger after the rows
			// change.
			dividerPosition = new HashSet<Integer>();

			// 如果只顯示路線，則不顯示分隔線
			if (bDisplayRouteOnly)
			{
				// Location mode alternates header and summary rows and never draws platform
				// dividers.
				return;
			}

			// The loop stops one row short of the end because each row is compared with the next.
			// For platforms A, A, B, B the set becomes {1}. A row with a null transferPlatform
			// throws, and the catch keeps the positions found before it.
			for (int i = 0; i < stopInfoList.size() - 1; i++)
			{
				StopInfo currentsi = stopInfoList.get(i);
				StopInfo nextsi = stopInfoList.get(i + 1);
				if (currentsi.transferPlatform.equals(nextsi.transferPlatform) == false)
				{
					dividerPosition.add(i);
				}
			}
		} catch (Exception e)
		{

		}
	}

	// 設定選取的轉乘站牌
	public void setSelectedPlatform(String stopId) {
		// Only sets the field; rows that are already visible show the new highlight after getView
		// runs for them again.
		selectedPlatform = stopId;
	}

	public ArrayList<StopInfo> getStopInfoList() {
		return stopInfoList;
	}

	// 設定文字與粗體
	public void setFontSize() {
		// Rereads the font index and bold setting for later getView calls. It uses the same "hkb"
		// rule as the constructors but reads Config.cityId.get(0) without their null and size
		// checks.
		mRecentFontIndex = RecentFontSize.getFontIndex();// 此處為使用者選擇的文字大小
		if (Config.cityId.get(0).equals("hkb"))
		{
			mRecentFontIndex = RecentFontSize.getHkWholeRouteFontIndex();
		}
		this.bBoldFace = RecentBoldFace.getBoldFace();
	}

	// 設定沒有附近站牌
	public void setNoNearStop() {
		// The message row is a StopInfo whose stopId carries the localized text. getView shows it
		// through the route-only branch, which sets the row's text to st.stopId.
		StopInfo stopInfo = new StopInfo("NOSTOP", "", "", "0", 0, 0, null,null);
		stopInfo.stopId = Translation.translation(mLanguage, "找不到附近的站牌,可用放大鏡擴大搜尋範圍再試試",
				"Can't find nearby stops. Try to enlarge the searching scope.");

		this.stopInfoList.add(stopInfo);
	}

	@Override
	public int getCount() {
		// Header, summary, route and message rows all count, because each occupies one slot in
		// stopInfoList.
		return stopInfoList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return stopInfoList.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Converts density-independent units to pixels by scaling with the display density,
	 * truncating; 3 at density 2.0 gives 6. If the resources cannot be read it returns the input
	 * unchanged.
	 */
	public int toPixel(int target) {
		try
		{
			Resources r = mContext.getResources();
			float scale = r.getDisplayMetrics().density;
			return (int) (target * scale);
		} catch (Exception e)
		{
		}

		return target;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every view property that any branch changes is set again further
		// down. Otherwise a recycled row would keep the colors, visibility or listener of its
		// previous position.
		View row = convertView;
		ViewHolder holder = null;
		LayoutInflater inflater = activity.getLayoutInflater();
		boolean bExtraStyle = RecentFontSize.isExtraStyle(mRecentFontIndex);
		boolean bCloud = RecentFontSize.isBubbleType(mRecentFontIndex);
		// Circle settings are looked up by style group, the font index divided by three; for
		// example indices 6, 7 and 8 all use group 2.
		boolean bSeqCircle = RecentFontSize.getShowSeqCircle(mRecentFontIndex / 3);
		boolean bSeqCircleFilled = RecentFontSize.getShowSeqCircleFilled(mRecentFontIndex / 3);
		// Config.iForceShowGoBackCircleNearStop is read as bit flags: bit 1 forces circles in
		// non-transfer lists and bit 2 in transfer lists, so 3 forces both.
		if (this.mShowTransferRoute == null)
		{
			if ((Config.iForceShowGoBackCircleNearStop & 1) != 0)
			{
				bSeqCircle = true;
			}
		} else
		{
			if ((Config.iForceShowGoBackCircleNearStop & 2) != 0)
			{
				bSeqCircle = true;
			}
		}
		bSeqCircleFilled = Config.forceShowGoBackCircleNearStopFilled ? true : bSeqCircleFilled;
		// 字體大小
		float circleDigitFontSize = RecentFontSize.getCircleDigitFontSize(mContext, mRecentFontIndex);
		// 時間數字字型大小
		Float timeDigitFontSize = RecentFontSize.getTimeDigitFontSize(mContext, mRecentFontIndex);
		// 到站時間文字
		String[] arrivalTimeTextEnAndZh = RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
		// 三角形指標
		Integer[] arrivalTimeBackgroundId = RecentFontSize.getTrianglePointerType(mRecentFontIndex);
		// 自訂顏色
		Integer stopNameColor = RecentFontSize.getStopNameColor(mRecentFontIndex);
		// 執行期設定自訂顏色
		RecentFontSize.applyCustomColorRuntime(activity, mRecentFontIndex, 1);

		// Views are looked up once per inflated row and cached in a ViewHolder kept in the row's
		// tag; recycled rows reuse it.
		if (row == null)
		{
			row = inflater.inflate(R.layout.adaptor_nearstop, null);
			holder = new ViewHolder();

			holder.mRouteName = (TextView) row.findViewById(R.id.tvAdaptorNearStopRouteNameDestinationName);
			holder.mRouteNameUnit = (TextView) row.findViewById(R.id.tvAdaptorNearStopRouteNameDestinationNameUnit);
			holder.mArrivalTime = (TextView) row.findViewById(R.id.tvAdaptorNearStopArrivalTime);
			holder.mArrivalTimeImgTriangleSrc = (ImageView) row.findViewById(R.id.ivAdaptorNearStopArrivalTimeTriangleSrc);
			holder.mArrivalTimeTvLine = (RelativeLayout) row.findViewById(R.id.tvAdaptorNearStopArrivalTimeVerticalLine);
			holder.mArrivalTimeTvLineMain = (TextView) row.findViewById(R.id.tvAdaptorNearStopArrivalTimeVerticalLineMain);
			holder.mArrivalTimeTvLineSub = (TextView) row.findViewById(R.id.tvAdaptorNearStopArrivalTimeVerticalLineSub);
			holder.mArrivalTimeVerticalLine = (ImageView) row.findViewById(R.id.ivAdaptorNearStopArrivalTimeVerticalLine);
			holder.mPlatform = (TextView) row.findViewById(R.id.tvAdaptorNearStopPlatform);
			holder.mLlNextBusInfo = (LinearLayout) row.findViewById(R.id.llAdaptorNearStopNextBusInfo);
			holder.mTvNextBusInfo1 = (TextView) row.findViewById(R.id.tvAdaptorNearStopNextBusInfo1);
			holder.mTvNextBusInfo2 = (TextView) row.findViewById(R.id.tvAdaptorNearStopNextBusInfo2);
			holder.mAdditionalMsg = (TextView) row.findViewById(R.id.tvAdaptorNearStopAdditionalMsg);
			holder.mImgBtnFavorite = (ImageButton) row.findViewById(R.id.imgBtnFavorite);
			holder.mIvExpand = (ImageView) row.findViewById(R.id.ivAdaptorNearStopExpand);
			holder.mllArrivalTime = (RelativeLayout) row.findViewById(R.id.llNearStopArrivalTime);
			holder.mRouteNameHead = (TextView) row.findViewById(R.id.tvAdaptorNearStopRouteNameHead);
			holder.mRouteNameTail = (TextView) row.findViewById(R.id.tvAdaptorNearStopRouteNameTail);
			holder.mAdaptor = (LinearLayout) row.findViewById(R.id.LinearLayoutNearStop);
			holder.mllNearStopAll = (LinearLayout) row.findViewById(R.id.LinearLayoutNearStopAll);
			holder.mllLinkedLine = (LinearLayout) row.findViewById(R.id.llLinkLine);
			holder.mImgLinkedLine = (ImageView) row.findViewById(R.id.imgLinkLine);
			holder.mImgLinkedLineHorizontal = (ImageView) row.findViewById(R.id.imgLinkLineHorizontal);
			holder.mTvRouteTransferIndex = (TextView) row.findViewById(R.id.tvAdaptorNearStopRouteIndex);
			holder.mllNearStopStopName = (LinearLayout) row.findViewById(R.id.LinearLayoutNearStopStopName);
			holder.mTvRouteNameExtra = (TextView) row.findViewById(R.id.tvAdaptorNearStopRouteNameExtra);
			holder.mIvDividerLine = (ImageView) row.findViewById(R.id.ivDividerLine);

			// 設定字型（文字）
			FontFace.setFont(mLanguage, mContext, holder.mRouteNameHead);
			FontFace.setFont(mLanguage, mContext, holder.mRouteName);
			FontFace.setFont(mLanguage, mContext, holder.mAdditionalMsg);
			// 設定字型（數字）
			FontFace.setFont(mLanguage, mContext, holder.mPlatform);
			try
			{
				FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineMain, bBoldFace);
				FontFace.setFont(mLanguage, mContext, holder.mArrivalTime, bBoldFace);
				FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineSub);
			} catch (Exception e)
			{

			}
			row.setTag(holder);
		} else
		{
			holder = (ViewHolder) row.getTag();
		}
		// The position indexes stopInfoList directly, which is why directionPosition and
		// dividerPosition must be built from the same list.
		StopInfo st = this.stopInfoList.get(position); // 站牌路線資料

		try
		{
			// Drops any listener left on a recycled row, because the branches below set a new one
			// only for location-mode headers and for rows in route mode.
			holder.mImgBtnFavorite.setOnClickListener(null);
		} catch (Exception e)
		{
		}

		// 点按加入或移除常用站牌
		try
		{

			// In location mode only header rows get a listener; the summary rows hide the button
			// further down.
			if (directionPosition.contains(position) && bDisplayRouteOnly)
			{
				holder.mImgBtnFavorite.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The clicked view is remembered for the dismiss listener. The StopInfo
						// comes from the button's tag, which is set at the end of getView.
						mClickedFavoriteStopView = v;
						// 处理点击事件
						StopInfo stopInfo = (StopInfo) v.getTag();
						if (stopInfo != null)
						{
							ImageButton myButton = (ImageButton) v;

							Drawable icon = null;
							// A header favorite is keyed by stop name and language, so the same
							// stop saved in another language is a separate entry.
							String name = "STOPNAME" + ":" + stopInfo.name() + ":" + mLanguage;

							// 刪除常用站牌
							if (favoriteStop.keySet().contains(name))
							{
								// Removal updates both the in-memory favorites and the stored ones
								// and refreshes the widget, so the icon switches at once without a
								// dialog.
								favoriteStop.remove(name);
								FavoriteStop.remove(name);
								FavoriteStop.updateFavoriteStopWidget(mContext);
								icon = activity.getResources().getDrawable(R.drawable.favoriteempty48);
								myButton.setImageDrawable(icon);
								ToastCompat.makeText(mContext, Translation.translation("移除常用站牌"), Toast.LENGTH_SHORT).show();
							}
							// 加入常用站牌
							else
							{
								// Adding goes through the folder dialog. It stores the stop-name
								// key plus a payload of "stopLocationId@@lat@@log@@" followed by
								// the "^^"-joined route names of this stop group, and
								// onAddFavoriteStopNameDismissListener refreshes the icon
								// afterwards.
								SelectFavoriteStopFolder sff = new SelectFavoriteStopFolder();

								// 取得此站牌的路線名稱
								StringBuilder routeName = new StringBuilder();
								try
								{
									if (mNearStop != null)
									{
										// The group list taken from mNearStop is sorted in place,
										// so the order stored in that map changes too.
										ArrayList<StopInfo> stopOfSameGroup = mNearStop.get(stopInfo.name());
										if (stopOfSameGroup != null && stopOfSameGroup.size() > 0)
										{
											// 依路線名稱排序
											Collections.sort(stopOfSameGroup, new Comparator<StopInfo>() {
												// Pairs where either route is missing from the
												// database compare as equal and keep their relative
												// order.
												@Override
												public int compare(StopInfo lhs, StopInfo rhs) {

													RouteInfo lhsRoute = ReadBusInfoDB.getRouteInfo(lhs.routeId);
													RouteInfo rhsRoute = ReadBusInfoDB.getRouteInfo(rhs.routeId);

													if (lhsRoute != null && rhsRoute != null)
													{
														return RecentCustomRouteAlias.routeName(lhsRoute.routeId).compareTo(
																RecentCustomRouteAlias.routeName(rhsRoute.routeId));
													}

													return 0;
												}
											});
											// 重複路線不重複抓
											HashSet<String> routeNameSet = new HashSet<String>();
											// Builds the route list without repeats, keyed on
											// alias text. Entries whose route is not in the
											// database are skipped, and one sorted as "10", "10",
											// "2" gives "10^^2".
											for (int i = 0; i < stopOfSameGroup.size(); i++)
											{
												StopInfo stopInfoTemp = stopOfSameGroup.get(i);
												RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfoTemp.routeId);
												if (routeInfo != null)
												{
													if (routeNameSet.contains(RecentCustomRouteAlias.routeName(routeInfo.routeId)) == false)
													{
														if (!routeName.toString().isEmpty())
														{
															routeName.append("^^");
														}
														routeName.append(RecentCustomRouteAlias.routeName(routeInfo.routeId));
														routeNameSet.add(RecentCustomRouteAlias.routeName(routeInfo.routeId));
													}
												}
											}
										}
									}
								} catch (Exception e)
								{
								}

								// 顯示資料夾選項
								sff.showFavoriteStopFolder(activity, mContext, mLanguage, name, stopInfo.stopLocationId + "@@" + stopInfo.lat()
										+ "@@" + stopInfo.log() + "@@" + routeName.toString(), onAddFavoriteStopNameDismissListener);
							}
						}
					}

				});
			} else if (bDisplayRouteOnly == false)
			{
				// Route rows use the "stopId:routeId" key, so each route at a stop is saved as a
				// favorite of its own.
				holder.mImgBtnFavorite.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mClickedFavoriteStopView = v;
						// 处理点击事件
						StopInfo stopInfo = (StopInfo) v.getTag();
						if (stopInfo != null)
						{
							ImageButton myButton = (ImageButton) v;

							Drawable icon = null;
							// 刪除常用站牌
							if (favoriteStop.keySet().contains(stopInfo.stopId + ":" + stopInfo.routeId))
							{
								// The in-memory map and the stored favorites are both updated so
								// the icon, the widget and later checks agree.
								favoriteStop.remove(stopInfo.stopId + ":" + stopInfo.routeId);
								FavoriteStop.remove(stopInfo.stopId + ":" + stopInfo.routeId);
								FavoriteStop.updateFavoriteStopWidget(mContext);
								icon = activity.getResources().getDrawable(R.drawable.favoriteempty48);
								myButton.setImageDrawable(icon);
								ToastCompat.makeText(mContext, Translation.translation("移除常用站牌"), Toast.LENGTH_SHORT).show();
							}
							// 加入常用站牌
							else
							{
								// 顯示資料夾選項
								SelectFavoriteStopFolder sff = new SelectFavoriteStopFolder();
								// Adds through the folder dialog with only the stop location id as
								// payload; onAddFavoriteStopDismissListener sets the icon once the
								// dialog closes.
								sff.showFavoriteStopFolder(activity, mContext, mLanguage, stopInfo.stopId + ":" + stopInfo.routeId,
										stopInfo.stopLocationId, onAddFavoriteStopDismissListener);
							}
						}
					}

				});
			}
		} catch (Exception e)
		{

		}

		try
		{
			// The linked-line column starts hidden on every row and is shown only for transfer
			// lists, or for route-mode lists with go/back circles enabled.
			holder.mllLinkedLine.setVisibility(View.GONE);

			// Margins and layout params are reset here because getView does not reset them
			// elsewhere, and a recycled row would otherwise keep those of its last layout.
			if (mShowTransferRoute != null || ((this.bDisplayRouteOnly == false) && bSeqCircle && Config.bShowGoBackCircleNearStop))
			{
				LinearLayout.LayoutParams td = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				td.setMargins(0, 0, 0, 0);
				holder.mllNearStopAll.setLayoutParams(td);

				// 設定Margin
				RelativeLayout.LayoutParams tdTime = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				// 到站時間泡泡
				float scale = mContext.getResources().getDisplayMetrics().density;
				// Margins of 5 and 3 units are scaled by display density. Bubble style drops the
				// right margin, presumably leaving room for its pointer image.
				int vertical = (int) (5 * scale);
				int horizontal = (int) (3 * scale);
				if (bCloud)
				{
					tdTime.setMargins(horizontal, vertical, 0, vertical);
				} else
				{
					tdTime.setMargins(horizontal, vertical, horizontal, vertical);
				}
				holder.mArrivalTime.setLayoutParams(tdTime);
				holder.mArrivalTime.setEms(0);

				// 設定Padding
				LinearLayout.LayoutParams tdStopName = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// The stop-name block wraps its content with weight 2 unless this is a transfer
				// list without the map, where it fills the width.
				if (mShowTransferRoute == null || mShowStopLocationMap)
				{
					tdStopName = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					tdStopName.weight = 2;
				}
				tdStopName.setMargins(0, (int) (8 * scale), (int) (4 * scale), (int) (8 * scale));
				holder.mllNearStopStopName.setLayoutParams(tdStopName);

				// 設定間隔
				td = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				td.setMargins(0, 0, 0, 0);
				holder.mAdaptor.setPadding(0, 0, 0, 0);

				holder.mllLinkedLine.setVisibility(View.VISIBLE);
				// Circle mode shows "去"/"Go" for goBack "0" and "返"/"Bk" otherwise, but only in
				// non-transfer lists. In transfer lists the circle text is the transfer platform,
				// set near the end of getView.
				if (bSeqCircle && Config.bShowGoBackCircleNearStop)
				{
					// 圓形數字
					AdaptorBusStop.setSeqCircleAndVerticalLine(activity, mRecentFontIndex, bSeqCircleFilled, holder.mTvRouteTransferIndex,
							holder.mImgLinkedLine, R.drawable.circlebackgroundplatformempty2small,
							Config.forceShowGoBackCircleNearStopColor, Config.forceShowGoBackCircleNearStopCircleWidth);

					// 水平線
					holder.mImgLinkedLineHorizontal.setVisibility(View.VISIBLE);
					holder.mImgLinkedLineHorizontal.setImageDrawable(activity.getResources().getDrawable(R.drawable.verticalline));

					// 數字文字
					if (this.mShowTransferRoute == null)
					{
						String goBack = st.goBack.equals("0") ? Translation.translation(this.mLanguage, "去", "Go") : Translation.translation(
								this.mLanguage, "返", "Bk");
						holder.mTvRouteTransferIndex.setText(goBack);
					}
					if (Config.forceShowGoBackCircleNearStopBoldFace)
					{
						holder.mTvRouteTransferIndex.setTypeface(holder.mTvRouteTransferIndex.getTypeface(), android.graphics.Typeface.BOLD);
					}
				} else
				{
					holder.mImgLinkedLineHorizontal.setVisibility(View.GONE);
					holder.mImgLinkedLine.setImageDrawable(activity.getResources().getDrawable(R.drawable.linkred));

					// Without circles, the index background turns light red when the row's
					// transfer platform equals selectedPlatform, marking the chosen platform's
					// routes.
					if (this.mShowTransferRoute != null && this.selectedPlatform != null && st.transferPlatform != null
							&& this.selectedPlatform.equals(st.transferPlatform))
					{
						holder.mTvRouteTransferIndex.setBackground(activity.getResources().getDrawable(
								R.drawable.circlebackgroundplatformlightred));
					} else
					{
						holder.mTvRouteTransferIndex.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatform));
					}

				}
			}

		} catch (Exception e)
		{

		}

		// 香港
		// 到站時間藏起來控制
		if (Config.bShowHKArrivalTime || Config.cityId == null || Config.cityId.size() == 0
				|| Config.cityId != null && Config.cityId.size() > 0 && !Config.cityId.get(0).equals("hkb") || bDisplayRouteOnly == true)
		{
			// The arrival-time block is hidden only when all of these hold:
			// Config.bShowHKArrivalTime is off, the first city id is "hkb", and the list is in
			// route mode.
			holder.mllArrivalTime.setVisibility(View.VISIBLE);
		} else
		{
			holder.mllArrivalTime.setVisibility(View.GONE);
		}
		holder.mArrivalTime.setVisibility(View.VISIBLE);
		holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
		holder.mRouteName.setVisibility(View.VISIBLE);
		// Visibility, drawables and single-line mode are reset to defaults here; each branch below
		// turns on only what its row type needs.
		holder.mRouteName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		// 轉乘
		if (mShowTransferRoute != null)
		{
			holder.mRouteName.setSingleLine(false);
		} else
		{
			holder.mRouteName.setSingleLine(true);
		}
		// Favorite button, platform text, additional message, expand icon, route head and tail,
		// distance unit and divider all start hidden. They are shown again only by the branch that
		// needs them.
		holder.mImgBtnFavorite.setVisibility(View.GONE);
		holder.mPlatform.setVisibility(View.GONE);
		holder.mAdditionalMsg.setVisibility(View.GONE);
		holder.mIvExpand.setVisibility(View.GONE);
		holder.mRouteNameHead.setVisibility(View.GONE);
		holder.mRouteNameTail.setVisibility(View.GONE);
		holder.mRouteNameUnit.setVisibility(View.GONE);
		holder.mIvDividerLine.setVisibility(View.GONE);

		try
		{
			holder.mTvRouteNameExtra.setVisibility(View.GONE);
		} catch (Exception e)
		{

		}

		// 站名不限單行
		if (st.routeId.startsWith("sin") || st.routeId.startsWith("ptl"))
		{
			// Route ids starting "sin" or "ptl" may wrap onto several lines.
			holder.mRouteName.setSingleLine(false);
		}
		// Header rows, present only in location mode, show the stop name; every other row shows a
		// summary, a message or a route.
		if (directionPosition.contains(position))
		{
			holder.mRouteName.setEllipsize(TextUtils.TruncateAt.END);

			// 只顯示路線
			if (bDisplayRouteOnly)
			{
				// Location-mode header: the stop name plus the distance from the user's position
				// with its unit, a bus-stop icon and the favorite button, with no arrival time.
				row.setBackgroundColor(this.stopBackgroundColor);
				// 目前位置與站牌距離
				double distance = GPSDistance.GetDistance(this.mLat, this.mLog, st.lat(), st.log());
				holder.mRouteNameUnit.setVisibility(View.VISIBLE);
				// 站名
				if (BusQueryFacade.isShowStopLocationIdGTFSCity(st.routeId) || st.routeId.startsWith("ptl") || st.routeId.startsWith("sin")
						|| DownloadEstimateTime.isCTAGroupCity(st.routeId) || DownloadEstimateTime.isOCTGroupCity(st.routeId)
						|| st.routeId.startsWith("bar") || st.routeId.startsWith("wil")
						|| st.routeId.startsWith("ire") || BusQueryFacade.isShowStopLocationIdGTFSCity(st.routeId))
				{
					// For the listed city families the stop location id, minus its first three
					// characters and any "MTA_", is added after "#". The checks below then replace
					// that text for some prefixes.
					holder.mRouteName.setText(st.name() + " " + "#" + st.stopLocationId.substring(3).replace("MTA_", ""));

					if (st.routeId.startsWith("nyc"))
					{
						holder.mRouteName.setText(st.name().replace("MTA_", ""));
					}
					else if (st.routeId.startsWith("ire") || st.routeId.startsWith("wil"))
					{
						holder.mRouteName.setText(st.stopLocationId.substring(3) + " " + st.name());
					}
					else if (st.routeId.startsWith("bar"))
					{
						// For "bar" ids the text after the first dot is shown when there is one;
						// "bar12.34" becomes "12.34" and then "34". An id without a dot stays
						// "12.34" after the prefix is dropped.
						String stopLocationId = st.stopLocationId.substring(3);
						String[] stopLocationIdSplit = stopLocationId.split("\\.");
						if (stopLocationIdSplit.length >= 2)
						{
							stopLocationId = stopLocationIdSplit[1];
						}
						holder.mRouteName.setText(st.name() + " " + "#" + stopLocationId);
					}
					else if (BusQueryFacade.isShowStopLocationIdGTFSCity(st.routeId) || DownloadEstimateTime.isOCTGroupCity(st.routeId))
					{
						// Looks the id up in ReadBusInfoDB.londonLaptIdStopId and falls back to
						// the id itself. It is shown on a second line only when
						// Config.bShowLocationId is set, which is why single-line mode and
						// ellipsizing are turned off.
						String stopLocationId = st.stopLocationId.substring(3);
						String londonLaptId = (String) ReadBusInfoDB.londonLaptIdStopId.get(stopLocationId);
						if (londonLaptId == null)
						{
							londonLaptId = stopLocationId;
						}
						londonLaptId = "\n" + "#" + londonLaptId;
						londonLaptId = Config.bShowLocationId ? londonLaptId : "";
						holder.mRouteName.setText(st.name() + londonLaptId);
						holder.mRouteName.setSingleLine(false);
						holder.mRouteName.setEllipsize(null);
					}

				} else
				{
					holder.mRouteName.setText(st.name().replace("MTA_", ""));
				}
				// resolveDisplayUnit turns the computed distance into the text shown beside the
				// name, and the unit view is made visible for it.
				holder.mRouteNameUnit.setText(ShowDetailInfo.resolveDisplayUnit(this.mLanguage, distance));
				holder.mRouteNameUnit.setVisibility(View.VISIBLE);
				holder.mRouteName.setTextColor(this.stopTextColor);
				holder.mRouteName.setBackgroundColor(this.stopBackgroundColor);
				holder.mRouteName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.busstop, 0, 0, 0);

				holder.mArrivalTime.setVisibility(View.GONE);
				holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
				// 加入常用站牌
				holder.mImgBtnFavorite.setVisibility(View.VISIBLE);
				// Must build the same "STOPNAME:name:language" key as the click listener, or the
				// icon would disagree with what a click does.
				String name = "STOPNAME" + ":" + st.name() + ":" + mLanguage;
				if (favoriteStop.keySet().contains(name))
				{
					Drawable icon = activity.getResources().getDrawable(R.drawable.favorite48);
					holder.mImgBtnFavorite.setImageDrawable(icon);
				} else
				{
					Drawable icon = activity.getResources().getDrawable(R.drawable.favoriteempty48);
					holder.mImgBtnFavorite.setImageDrawable(icon);
				}
			} else
			{
				// A header row outside location mode reuses the arrival-time view as a wide button
				// with the name and distance, plus bus-stop and map icons; the route-name view is
				// left empty.
				row.setBackgroundColor(this.stopBackgroundColor);
				holder.mRouteName.setBackgroundColor(this.stopBackgroundColor);
				holder.mRouteName.setTextColor(this.stopTextColor);
				holder.mRouteName.setText("");

				// 目前位置與站牌距離
				double distance = GPSDistance.GetDistance(this.mLat, this.mLog, st.lat(), st.log());

				// 顯示站名
				holder.mArrivalTime.setText(st.name() + "(" + ShowDetailInfo.resolveDisplayUnit(this.mLanguage, distance) + ")");// 顯示站名
				holder.mArrivalTime.setTextColor(this.stopTextColor);
				Drawable sourceDrawable = activity.getResources().getDrawable(R.drawable.selectorbusdirection);
				holder.mArrivalTime.setBackground(sourceDrawable);
				// setWidth takes pixels; this fixed width is overwritten by the 235 set on route
				// rows, so a recycled row shows whichever ran last for it.
				holder.mArrivalTime.setWidth(800);
				holder.mArrivalTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.busstop, 0, R.drawable.map32, 0);

				holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
			}

			// 设置站名文字大小
			holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
			holder.mRouteNameHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));

			holder.mRouteNameUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));

		} else
		{

			// 只顯示路線
			if (bDisplayRouteOnly)
			{
				// Non-header rows in location mode are the summary rows and the message row; both
				// show st.stopId, wrapped onto as many lines as needed.
				holder.mRouteName.setTextColor(this.routeTextColor);
				row.setBackgroundColor(this.routeBackgroundColor);
				holder.mRouteName.setBackgroundColor(this.routeBackgroundColor);
				holder.mRouteName.setText(st.stopId);
				holder.mRouteName.setSingleLine(false);
				holder.mRouteName.setEllipsize(null);

				holder.mArrivalTime.setVisibility(View.GONE);
				holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);

				holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
				holder.mRouteNameHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
			} else
			{
				// 到站時間圓形
				if (bCloud || bExtraStyle)
				{

				} else
				{
					// 到站时间
					holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);

					// Plain style pins the arrival-time view with density-scaled margins, with
					// extra top and bottom space only in transfer lists. Bubble and extra styles
					// keep the margins set earlier.
					RelativeLayout.LayoutParams td = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					if (this.mShowTransferRoute != null)
					{
						td.setMargins(toPixel(3), toPixel(3), toPixel(6), toPixel(3));
					} else
					{
						td.setMargins(toPixel(3), toPixel(0), toPixel(6), toPixel(0));
					}
					holder.mArrivalTime.setLayoutParams(td);
				}

				// 加入常用站牌
				holder.mImgBtnFavorite.setVisibility(View.VISIBLE);
				// A route row's icon follows the "stopId:routeId" key, which the route-mode click
				// listener also uses.
				if (favoriteStop.keySet().contains(st.stopId + ":" + st.routeId))
				{
					Drawable icon = activity.getResources().getDrawable(R.drawable.favorite48);
					holder.mImgBtnFavorite.setImageDrawable(icon);
				} else
				{
					Drawable icon = activity.getResources().getDrawable(R.drawable.favoriteempty48);
					holder.mImgBtnFavorite.setImageDrawable(icon);
				}

				// 站名
				holder.mRouteName.setSingleLine(false);
				holder.mRouteName.setEllipsize(TextUtils.TruncateAt.END);
				holder.mRouteName.setTextColor(Color.BLACK);

				// 颜色
				if (stopNameColor != null)
				{
					holder.mRouteName.setTextColor(stopNameColor);
				} else
				{
					holder.mRouteName.setTextColor(Color.BLACK);
				}

				// Rows turn white unless the font index is in the same style group as
				// RecentFontSize.customIndex; with customIndex 7, indices 6 to 8 keep the row's
				// own background.
				if ((mRecentFontIndex / 3) != (RecentFontSize.customIndex / 3))
				{
					row.setBackgroundColor(Color.parseColor("#FFFFFF"));
					holder.mRouteName.setBackgroundColor(Color.parseColor("#FFFFFF"));
				}

				holder.mRouteName.setSingleLine(true);// 路線stop 一列式
				holder.mRouteNameHead.setVisibility(View.VISIBLE);

				String tab = "";

				// formatRouteColor styles the route-name head; when it reports that it applied a
				// route color, a leading space pads the colored name.
				boolean bRouteColor = ShowDetailInfo.formatRouteColor(holder.mRouteNameHead, st.routeId);
				if (bRouteColor)
				{
					tab = " ";
				}

				// 路線名稱
				holder.mRouteNameHead.setTypeface(holder.mRouteNameHead.getTypeface(), android.graphics.Typeface.BOLD);

				// The head shows the route alias in bold, and the main text shows the destination.
				// Routes starting "hk" use getRouteDestination, and all others use
				// getRouteDestinationFinal.
				holder.mRouteNameHead.setText(tab + RecentCustomRouteAlias.routeName(st.routeId) + " ");

				// 方向

				if (st.routeId.startsWith("hk"))
				{
					holder.mRouteName.setText(ShowDetailInfo.getRouteDestination(st));
				} else
				{
					holder.mRouteName.setText(ShowDetailInfo.getRouteDestinationFinal(st));
				}

				// 顯示業者名字
				showRouteCompanyName(holder, st);

				// 香港業者
				try
				{
					if (st.routeId.startsWith("hk"))
					{
						holder.mRouteNameTail.setVisibility(View.VISIBLE);
						holder.mRouteNameTail.setTextColor(Color.parseColor(Config.HKCityNameColor));
						// Routes starting "hk" show the operator in the tail, in English when the
						// language code contains "en". showHKCTBKMBCompName may then change it,
						// and a missing route throws into the catch, leaving the tail as it is.
						RouteInfo ri = ReadBusInfoDB.getRouteInfo(st.routeId);
						if (mLanguage.toLowerCase().contains("en"))
						{
							holder.mRouteNameTail.setText(ri.companyNameEn);
						} else
						{
							holder.mRouteNameTail.setText(ri.companyName);
						}

						AdaptorArrivalBus.showHKCTBKMBCompName(mLanguage, holder.mRouteNameTail, st);
					}
					if (st.routeId.startsWith("sin"))
					{
						holder.mRouteNameTail.setVisibility(View.VISIBLE);
						holder.mRouteNameTail.setTextColor(Color.parseColor("#999999"));
						// Routes starting "sin" show the stop location id, without its first three
						// characters, in grey.
						String stopLabel = st.stopLocationId.substring(3);
						holder.mRouteNameTail.setText(stopLabel);
					}
				} catch (Exception e)
				{

				}

				// 到站时间
				Drawable d = ArrivalTimeColor.getArrivalTimeBackgroundDrawable(
						activity,
						st.estimateTime,
						RecentFontSize.getBackgroundDrawableNearestArrivalAndNearestStop(mRecentFontIndex / 3));
				// A color from the font settings takes precedence; when it returns null the color
				// comes from ArrivalTimeColor's mapping of the estimate.
				Integer color = RecentFontSize.getArrivalTimeColorNearestArrivalAndNearestStop(mRecentFontIndex, st.estimateTime);
				if (color == null)
				{
					// Text color and background both come from the same estimate, so a row's color
					// matches the value it shows.
					color = ArrivalTimeColor.getArrivalTimeBackgroundColor(st.estimateTime);
				}

				// 到站時間：圓圈
				if (bExtraStyle)
				{
					// Extra style replaces the plain time view with the circle layout, showing
					// only its main text at medium size.
					holder.mArrivalTime.setVisibility(View.GONE);
					holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);

					holder.mArrivalTimeTvLine.setVisibility(View.VISIBLE);

					holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);

					holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(
							R.dimen.abc_text_size_medium_material));
					holder.mArrivalTimeTvLineMain.setTextColor(color);
					holder.mArrivalTimeTvLineSub.setTextColor(color);
					holder.mArrivalTimeVerticalLine.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.linklineverticallong));
				} else
				{
					holder.mArrivalTime.setTextColor(color);
				}

				if (bExtraStyle)
				{
					holder.mArrivalTimeTvLine.setBackground(d);// 背景
					holder.mArrivalTimeTvLineMain.setTextColor(color);
					holder.mArrivalTimeTvLineSub.setTextColor(color);
				} else
				{
					holder.mArrivalTime.setBackground(d);// 背景

					// 到站時間：泡泡
					if (bCloud)
					{
						// Bubble style adds a pointer image chosen from the estimate; when none is
						// returned the image is made invisible, not gone, so the layout keeps its
						// space.
						d = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, st.estimateTime, arrivalTimeBackgroundId);
						if (d == null)
						{
							holder.mArrivalTimeImgTriangleSrc.setVisibility(View.INVISIBLE);
						} else
						{
							holder.mArrivalTimeImgTriangleSrc.setImageDrawable(d);
						}
					}
				}

				// These city families show their codes through convertEstimateTime or the circle
				// helper, keyed by downloadQueueId instead of the route id.
				if (ArrivalTimeDownloader.isLOSGroupCity(st.routeId) || st.routeId.startsWith("sin")
						|| ArrivalTimeDownloader.isNYCGroupCity(st.routeId) || st.routeId.startsWith("bru")
						|| DownloadEstimateTime.isCTAGroupCity(st.routeId) || DownloadEstimateTime.isOCTGroupCity(st.routeId)
						|| st.routeId.startsWith("bar") || st.routeId.startsWith("lot"))
				{
					// When there is no estimate for CTA or OCT groups, the first five characters
					// of the text before "@@" are shown; for example "12:34:56@@x" shows "12:34".
					if (st.estimateTime == -98 && st.platform != null && !st.platform.isEmpty()
							&& (DownloadEstimateTime.isCTAGroupCity(st.routeId) || DownloadEstimateTime.isOCTGroupCity(st.routeId)))
					{
						if (timeDigitFontSize != null)
						{
							holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeDigitFontSize);
						}
						if (bExtraStyle)
						{
							String t[] = st.platform.split("@@");
							holder.mArrivalTimeTvLineMain.setText(t[0].substring(0, 5));
						} else
						{
							String t[] = st.platform.split("@@");
							holder.mArrivalTime.setText(t[0].substring(0, 5));
						}
					} else
					{
						if (bExtraStyle)
						{
							ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub,
									st.estimateTime, DownloadEstimateTime.downloadQueueId(st), circleDigitFontSize, arrivalTimeTextEnAndZh);
						} else
						{
							// 顯示預估到站時間
							holder.mArrivalTime.setText(ShowDetailInfo
									.convertEstimateTime(st.estimateTime, DownloadEstimateTime.downloadQueueId(st)));
						}
					}
				} else if ((st.routeId.startsWith("ire") || st.routeId.startsWith("wil")) && st.platform != null && !st.platform.isEmpty())
				{
					// For "ire" and "wil" ids, the text after the first "@@" is the arrival time
					// shown.
					String t[] = st.platform.split("@@");
					if (bExtraStyle)
					{
						holder.mArrivalTimeTvLineMain.setText(t[1]);
					} else
					{
						holder.mArrivalTime.setText(t[1]);
					}
				}

				else
				{
					// GTFS cities with no estimate show the text before the first "@@", in the
					// time-digit font size when one is set.
					if (st.estimateTime == -98 && st.platform != null && DownloadEstimateTime.isSupportedGFTSCity(st.routeId))
					{
						if (timeDigitFontSize != null)
						{
							holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeDigitFontSize);
						}
						String t[] = st.platform.split("@@");
						if (bExtraStyle)
						{
							holder.mArrivalTimeTvLineMain.setText(t[0]);
						} else
						{
							holder.mArrivalTime.setText(t[0]);
						}
					} else if (st.estimateTime != -98)
					{
						if (st.routeId.startsWith("ptl"))
						{
							if (bExtraStyle)
							{
								ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub,
										st.estimateTime, DownloadEstimateTime.downloadQueueId(st), circleDigitFontSize, arrivalTimeTextEnAndZh);
							} else
							{
								holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(st.estimateTime,
										DownloadEstimateTime.downloadQueueId(st)));
							}
						} else if (bExtraStyle)
						{
							ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub,
									st.estimateTime, st.routeId, circleDigitFontSize, arrivalTimeTextEnAndZh);
						} else
						{
							// 顯示預估到站時間
							holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(st.estimateTime, st.routeId));
						}
					} else if (st.routeId.startsWith("hk"))
					{
						// Hong Kong routes with no estimate show a dash in both the plain and
						// circle views.
						holder.mArrivalTime.setText("-");
						holder.mArrivalTimeTvLineMain.setText("-");
					} else
					{
						// Other cities with no estimate show the whole platform text in the time
						// slot.
						if (timeDigitFontSize != null)
						{
							holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeDigitFontSize);
						}
						if (bExtraStyle)
						{
							holder.mArrivalTimeTvLineMain.setText(st.platform);
						} else
						{
							holder.mArrivalTime.setText(st.platform);
						}
					}
				}

				// Route rows force a fixed pixel width and remove the icons, undoing the
				// header-row settings on a recycled row.
				holder.mArrivalTime.setWidth(235);
				holder.mArrivalTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

				// 暫無班次更新
				if (st.routeId.startsWith("hk") && BusQueryFacade.isHKRealtimeRoute(st.routeId) == false)
				{
					// Hong Kong routes that isHKRealtimeRoute rejects always show a dash,
					// overriding any time set above.
					holder.mArrivalTime.setText("-");
					holder.mArrivalTimeTvLineMain.setText("-");
					holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
				}

				// 其他城市顯示月台資訊
				if (st.routeId.startsWith("kee") || st.routeId.startsWith("htp") || st.routeId.startsWith("tmr") || st.routeId.startsWith("klr")
						|| st.routeId.startsWith("tcr") || st.routeId.startsWith("tam") || st.routeId.startsWith("kmr")
						|| st.routeId.startsWith("hkr") || st.routeId.startsWith("hkl") || st.routeId.startsWith("hkm")
						|| st.routeId.startsWith("hkb") || st.routeId.startsWith("hkg") || st.routeId.startsWith("hkt")
						|| st.routeId.startsWith("hkf") || st.routeId.startsWith("wil") || st.routeId.startsWith("ire")
						|| st.routeId.startsWith("tpe") || st.routeId.startsWith("ntp") || st.routeId.startsWith("tao")
						|| st.routeId.startsWith("tai") || st.routeId.startsWith("hua") || st.routeId.startsWith("yil")
						|| st.routeId.startsWith("nan") || st.routeId.startsWith("chc") || st.routeId.startsWith("cyc")
						|| st.routeId.startsWith("cyi") || st.routeId.startsWith("yun") || st.routeId.startsWith("mia")
						|| st.routeId.startsWith("hsn") || st.routeId.startsWith("hsc") || st.routeId.startsWith("pin")
						|| st.routeId.startsWith("pen") || st.routeId.startsWith("tch") || st.routeId.startsWith("ksn")
						|| st.routeId.startsWith("tan") || st.routeId.startsWith("kin") || st.routeId.startsWith("int")
						|| ArrivalTimeDownloader.isLOSGroupCity(st.routeId) || st.routeId.startsWith("lot")
						|| ArrivalTimeDownloader.isNYCGroupCity(st.routeId) || st.routeId.startsWith("ptl") || st.routeId.startsWith("sin")
						|| st.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(st.routeId)
						|| DownloadEstimateTime.isOCTGroupCity(st.routeId) || st.routeId.startsWith("bar"))
				{
				} else if (st.platform != null && !st.platform.isEmpty())
				{
					// Platform text gets its own line only for route ids outside the listed
					// prefixes and groups, which show it elsewhere or not at all.
					holder.mPlatform.setVisibility(View.VISIBLE);
					holder.mPlatform.setText(st.platform);
				}

				// GTFS 城市不顯示月台資訊
				if (DownloadEstimateTime.isSupportedGFTSCity(st.routeId))
				{
					// Applied after the prefix check, so GTFS cities never show the platform line
					// even when their prefix is not listed.
					holder.mPlatform.setVisibility(View.GONE);
				}

				// 小字體
				if (Config.bDisplaySmallFont && DownloadEstimateTime.isCTAGroupCity(st.routeId) == false
						&& DownloadEstimateTime.isOCTGroupCity(st.routeId) == false && st.routeId.startsWith("ptl") == false
						&& st.routeId.startsWith("sin") == false && st.routeId.startsWith("lon") == false)
				{
					// The small-font option shrinks only the destination text and skips the listed
					// groups. The route-name head keeps the size it already had, which on a
					// recycled row may be from another style.
					holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
				} else
				{
					holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
					holder.mRouteNameHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
				}
			}

			// For the listed families, non-empty platform text appears below the row as HTML. Hong
			// Kong text goes through removehkbr at medium size, and "syd", "bar" and GTFS text
			// goes through ShowDetailInfo.removebrArrivalTime.
			boolean bSin = st.routeId.startsWith("sin");
			if (st.routeId.startsWith("syd") || st.routeId.startsWith("bar")
					|| DownloadEstimateTime.isSupportedGFTSCity(st.routeId) || st.routeId.startsWith("hk")
					|| st.routeId.startsWith("bru") || (!bSin && st.routeId.startsWith("sin")))
			{
				if (st.platform != null && !st.platform.isEmpty())
				{
					holder.mAdditionalMsg.setVisibility(View.VISIBLE);

					// 香港放大字體
					if (st.routeId.startsWith("hk"))
					{
						holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
						holder.mAdditionalMsg.setText(Html.fromHtml(removehkbr(st.platform)));
					} else
					{
						if ((st.routeId.startsWith("syd")) || (st.routeId.startsWith("bar"))
								|| DownloadEstimateTime.isSupportedGFTSCity(st.routeId))
						{
							holder.mAdditionalMsg.setText(Html.fromHtml(ShowDetailInfo.removebrArrivalTime(st.platform)));
						} else
						{
							holder.mAdditionalMsg.setText(Html.fromHtml(st.platform));
						}
					}
				}
			}

			if (st.routeId.startsWith("sin") && st.plateNum != null && !st.plateNum.isEmpty())
			{
				if (st.estimateTime < 2)
				{

				} else
				{

				}
			}

			// 顯示轉乘站牌
			if (this.mShowTransferRoute != null && st.transferPlatform != null)
			{
				// In transfer lists the circle shows the row's transfer platform, replacing any
				// go/back label.
				holder.mTvRouteTransferIndex.setText(st.transferPlatform);
			}

		}

		// Next-bus details are hidden by default and shown only when a time string survives the
		// checks below.
		holder.mLlNextBusInfo.setVisibility(View.GONE);

		// 顯示下一班公車
		if (bDisplayRouteOnly == false)
		{
			// 站牌與站牌的分隔線
			try
			{
				// The divider under row i marks a platform change between rows i and i+1, as
				// computed by setDividerPosition.
				if (dividerPosition.contains(position))
				{
					holder.mIvDividerLine.setVisibility(View.VISIBLE);
				}
			} catch (Exception e)
			{

			}
			// getNextBusInfo splits plateNum into a stop id at index 0 and a time string at index
			// 1. Only the time string is used below.
			String[] nextBusInfo = AdaptorBusStop.getNextBusInfo(st.plateNum);

			try
			{
				// When the row has no next-bus time, the map from setStopIdNextBusTimeMap is
				// looked up by routeId and then stopId. A route missing from the map throws inside
				// the try and is ignored.
				if (nextBusInfo[1] == null
						&& this.mStopIdNextBusTimeMap != null)
				{
					String enrichByOther = this.mStopIdNextBusTimeMap.get(st.routeId).get(st.stopId);
					if (enrichByOther != null)
					{
						nextBusInfo[0] = "";
						nextBusInfo[1] = enrichByOther;
					}
				}
			} catch (Exception e)
			{

			}

			String nextBusStopId = nextBusInfo[0];

			String nextBusTime = nextBusInfo[1];

			// 台湾需要显示下一班
			boolean isTaiwan = false;
			// Taiwan routes always allow next-bus times. Other routes need Config.showNextBus not
			// "0" and the user flag, unless they start with "sin" or are in the LOS group.
			isTaiwan = RouteStopActivity.isTaiwanCity(st.routeId);

			if (isTaiwan || (Config.showNextBus.equals("0") == false && mShowNextBusFlag) || st.routeId.startsWith("sin")
					|| ArrivalTimeDownloader.isLOSGroupCity(st.routeId))
			{
			} else
			{
				nextBusTime = null;
			}

			// GTFS cities never show this line, even when the rule above allows it.
			if (DownloadEstimateTime.isSupportedGFTSCity(st.routeId))
			{
				nextBusTime = null;
			}

			// 台灣依設定顯示下一班
			if (isTaiwan && !Config.bShowNextBusTimeOnArrivalBus)
			{
				// Taiwan's allowance still depends on Config.bShowNextBusTimeOnArrivalBus.
				nextBusTime = null;
			}

			/* 顯示下一班公車時間 */
			if (nextBusTime != null && !nextBusTime.isEmpty())
			{
				// Entries are separated by "@@" and their fields by "@". At most two entries are
				// used, and one with fewer than two fields is left blank; "a@b@@c@d@@e@f" formats
				// only (a, b) and (c, d).
				String[] nextBusSplit = nextBusTime.split("@@");

				boolean notTaiwan = !isTaiwan;

				String nextBus = "";
				String nextBus2 = "";

				// 最多取前兩班
				for (int i = 0; i < 2 && i < nextBusSplit.length; i++)
				{
					String[] nextBusPart = nextBusSplit[i].split("@");
					if (nextBusPart.length >= 2)
					{
						if (i == 0)
						{
							nextBus = AdaptorBusStop.formatNextBusString(this.mLanguage, nextBusPart[0], nextBusPart[1], notTaiwan);
						} else
						{
							nextBus2 = AdaptorBusStop.formatNextBusString(this.mLanguage, nextBusPart[0], nextBusPart[1], notTaiwan);
						}
					}
				}

				holder.mLlNextBusInfo.setVisibility(View.VISIBLE);

				// Both entries share one line, separated by three non-breaking spaces and wrapped
				// in the configured big-text markup; the second line is hidden.
				holder.mTvNextBusInfo1.setText(Html.fromHtml(Config.nextBusTimeBigStart + nextBus + "&nbsp;&nbsp;&nbsp;" + nextBus2
						+ Config.nextBusTimeBigEnd));

				holder.mTvNextBusInfo2.setVisibility(View.GONE);
			}

			// 顯示下一班（CTA 與 OCT）
			try
			{
				if (DownloadEstimateTime.isOCTGroupCity(st.routeId) || DownloadEstimateTime.isCTAGroupCity(st.routeId))
				{
					// 顯示下一班公車
					if (st.platform != null && !st.platform.isEmpty())
					{
						// 放到<!-- xxxxxxx -->註釋裡面
						Pattern MY_PATTERN = Pattern.compile("<!-- (.*?) -->");
						// CTA and OCT rows carry next-bus text inside an HTML comment in the
						// platform text. The first "<!-- ... -->" match is shown, replacing any
						// text set above.
						Matcher m = MY_PATTERN.matcher(st.platform);

						if (m.find())
						{
							holder.mLlNextBusInfo.setVisibility(View.VISIBLE);

							String showNextBus = m.group(1);

							holder.mTvNextBusInfo1.setText(Html.fromHtml(showNextBus));

							holder.mTvNextBusInfo2.setVisibility(View.GONE);
						}

					}
				}
			} catch (Exception e)
			{
			}

		}

		// The tag is set last, after the row's StopInfo is final, and every favorite click and
		// dismiss listener reads it back from here.
		holder.mImgBtnFavorite.setTag(st);
		return row;
	}

	/**
	 * Adds the colored extra route text from AdaptorSearchRouteList.getRouteNameExtra when the
	 * route exists and the text is non-empty. Otherwise the view stays hidden as getView left it.
	 */
	public void showRouteCompanyName(ViewHolder holder, StopInfo st) {
		try
		{
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(st.routeId);
			if (ri == null)
			{
				return;
			}
			String routeNameExtra = AdaptorSearchRouteList.getRouteNameExtra(mLanguage, ri);
			if (routeNameExtra != null && !routeNameExtra.isEmpty())
			{
				String color = "#3388dd";
				String text = "<font color=\"" + color + "\">" + routeNameExtra + "</font>";
				holder.mTvRouteNameExtra.setText(Html.fromHtml(text));

				holder.mTvRouteNameExtra.setVisibility(View.VISIBLE);
			}
		} catch (Exception e)
		{

		}
	}

	/**
	 * 用来存放视图中的各个组件
	 * 
	 */
	private class ViewHolder {
		// 路線
		LinearLayout			mAdaptor;
		TextView				mRouteNameHead;
		TextView				mRouteNameTail;
		TextView				mRouteName;
		TextView				mRouteNameUnit;
		// 到站時間
		TextView				mArrivalTime;
		ImageView				mArrivalTimeImgTriangleSrc;
		/**
		 * Circle layout used by the extra arrival-time style, in place of mArrivalTime; Main holds
		 * the number and Sub a second line that this adapter usually hides.
		 */
		RelativeLayout			mArrivalTimeTvLine;
		TextView				mArrivalTimeTvLineMain;
		TextView				mArrivalTimeTvLineSub;
		ImageView				mArrivalTimeVerticalLine;
		// 加入常用站牌
		ImageButton				mImgBtnFavorite;
		// 月台資訊
		TextView				mPlatform;
		// 额外说明
		TextView				mAdditionalMsg;
		// 到站時間區塊
		RelativeLayout			mllArrivalTime;

		LinearLayout			mllNearStopStopName;
		ImageView				mIvExpand;
		LinearLayout			mllNearStopAll;
		// 轉乘線(去 返)
		LinearLayout			mllLinkedLine;
		ImageView				mImgLinkedLine;
		ImageView				mImgLinkedLineHorizontal;
		TextView				mTvRouteTransferIndex;

		// 下一班公車資訊
		LinearLayout			mLlNextBusInfo;
		TextView				mTvNextBusInfo1;
		TextView				mTvNextBusInfo2;
		// 路線額外資訊
		TextView				mTvRouteNameExtra;
		// 站牌間的分隔線
		ImageView				mIvDividerLine;
	}

	// 調整香港預估時間的顯示格式
	public static String removehkbr(String s) {
		// Reformats Hong Kong platform text before it is shown as HTML. Errors return the input as
		// it was.
		try
		{
			if (Config.bHKSmallCompName)
			{
				// Each ", text)" becomes ",<small><small>text</small></small>)", dropping the
				// space; "12:05, abc)" becomes "12:05,<small><small>abc</small></small>)". The
				// lazy match stops at the first closing parenthesis after each comma.
				s = s.replaceAll(", (.*?)\\)", ",<small><small>$1</small></small>)");
			}

			if (Config.bHKVerticalEstimateTime)
			{
				// Turning every non-breaking space into a line break stacks the times vertically.
				s = s.replace("&nbsp;", "<br>");
			}
		} catch (Exception e)
		{

		}

		return s;
	}

	// 設定下一班公車時間
	public void setStopIdNextBusTimeMap(HashMap<String, HashMap<String, String>> stopIdNextBusTimeMap) {

		// Stores the map by reference; getView reads it only for rows whose own next-bus time is
		// missing, so rows already drawn change only when getView runs for them again.
		this.mStopIdNextBusTimeMap = stopIdNextBusTimeMap;
	}
}
