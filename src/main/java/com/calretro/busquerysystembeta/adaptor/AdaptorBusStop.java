package com.calretro.busquerysystembeta.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystembeta.Config;
import com.calretro.busquerysystembeta.R;
import com.calretro.busquerysystembeta.RouteStopActivity;
import com.calretro.busquerysystembeta.ShowDetailInfo;
import com.calretro.busquerysystembeta.ShowStopSchedule;
import com.calretro.busquerysystembeta.Translation;
import com.calretro.busquerysystembeta.recentinfo.RecentFontSize;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

// The stops of one direction of a route (RouteStopActivity) with their arrival estimates and buses,
// and the date / estimate / next-bus helpers that the other lists use
public class AdaptorBusStop extends BaseAdapter {
	RouteStopActivity activity;
	Context mContext;
	String mLanguage;
	String mRouteId = "";
	String mHighlightStopId = null;
	ArrayList<StopInfo> stopInfoList;
	int mRecentFontIndex = 0;

	// next trips of the running buses: plate -> {first stop id of the next trip, "HH:mm@direction@@HH:mm@direction..."}
	static HashMap nextBusInfoMap = new HashMap();

	private class ViewHolder {
		TextView mSeq;
		ImageView mLine;
		TextView mStopName;
		TextView mNextBus;
		TextView mArrivalTime;
		TextView mPlate;
	}

	public AdaptorBusStop(RouteStopActivity activity, Context context, ArrayList<StopInfo> stopInfoList, String language,
			String highlightStopId) {
		this.activity = activity;
		mContext = context;
		mLanguage = language;
		mHighlightStopId = highlightStopId;
		mRecentFontIndex = RecentFontSize.getFontIndex();
		setData(stopInfoList);
	}

	public void setData(ArrayList<StopInfo> stopInfoList) {
		this.stopInfoList = (stopInfoList == null) ? new ArrayList<StopInfo>() : stopInfoList;
		if (this.stopInfoList.size() > 0) {
			mRouteId = this.stopInfoList.get(0).routeId;
		}
	}

	@Override
	public int getCount() {
		return stopInfoList.size();
	}

	@Override
	public StopInfo getItem(int position) {
		return stopInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		if (row == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(R.layout.adaptor_busstop, null);
			holder = new ViewHolder();
			holder.mSeq = (TextView) row.findViewById(R.id.tvAdaptorBusStopSeq);
			holder.mLine = (ImageView) row.findViewById(R.id.ivAdaptorBusStopLine);
			holder.mStopName = (TextView) row.findViewById(R.id.tvAdaptorBusStopName);
			holder.mNextBus = (TextView) row.findViewById(R.id.tvAdaptorBusStopNextBus);
			holder.mArrivalTime = (TextView) row.findViewById(R.id.tvAdaptorBusStopArrivalTime);
			holder.mPlate = (TextView) row.findViewById(R.id.tvAdaptorBusStopPlate);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		final StopInfo st = stopInfoList.get(position);
		holder.mSeq.setText("" + st.sequenceNo);
		holder.mSeq.setTextColor(Color.DKGRAY);
		setSeqCircleAndVerticalLine(activity, mRecentFontIndex, st.estimateTime >= 0 && st.estimateTime < 120, holder.mSeq,
				holder.mLine, R.drawable.circlebackgroundplatformempty2small, Config.forceShowGoBackCircleNearStopColor,
				Config.forceShowGoBackCircleNearStopCircleWidth);

		holder.mStopName.setText(st.name());
		holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
		holder.mArrivalTime.setText(Html.fromHtml(getEstimateTimeString(st, mLanguage, false)));
		holder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));

		// the bus coming to this stop: tap its plate for its drive log
		if (st.plateNum != null && !st.plateNum.isEmpty() && st.estimateTime >= 0) {
			holder.mPlate.setVisibility(View.VISIBLE);
			holder.mPlate.setText(Html.fromHtml("<u>" + st.plateNum + "</u>"));
			holder.mPlate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showVehicleLog(st);
				}
			});
		} else {
			holder.mPlate.setVisibility(View.GONE);
			holder.mPlate.setOnClickListener(null);
		}

		// the next trip of that bus
		holder.mNextBus.setVisibility(View.GONE);
		if (RouteStopActivity.isTaiwanCity(st.routeId) && Config.bShowNextBusTimeOnArrivalBus && st.estimateTime >= 0) {
			String[] nextBusInfo = getNextBusInfo(st.plateNum);
			if (nextBusInfo[1] != null && !nextBusInfo[1].isEmpty()) {
				String[] nextBusPart = nextBusInfo[1].split("@@")[0].split("@");
				if (nextBusPart.length >= 2) {
					holder.mNextBus.setVisibility(View.VISIBLE);
					holder.mNextBus.setText(Html.fromHtml(formatNextBusString(mLanguage, nextBusPart[0], nextBusPart[1], false)));
				}
			}
		}

		if (mHighlightStopId != null && mHighlightStopId.equals(st.stopId)) {
			row.setBackgroundColor(Color.parseColor("#fff5c0"));
		} else {
			row.setBackgroundColor(Color.TRANSPARENT);
		}
		return row;
	}

	// the history arrival times at the stop of a drive-log row (AdaptorCarInfo: its sequence circle or button)
	public void showCarLog(CarInfo ci) {
		try {
			StopInfo stopInfo = ci.stopInfo;
			if (stopInfo == null) {
				ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(mRouteId);
				for (int i = 0; i < stops.size(); i++) {
					StopInfo st = stops.get(i);
					if (st.goBack.equals(ci.direction) && ("" + st.sequenceNo).equals(ci.seq)) {
						stopInfo = st;
						break;
					}
				}
			}
			if (stopInfo != null) {
				new ShowStopSchedule(activity, mContext, mLanguage).showDrivedLog(stopInfo);
			}
		} catch (Exception e) {
		}
	}

	// ---------------- static helpers

	// "yyyy-MM-dd" of today
	public static String getToday() {
		return getToday(0);
	}

	// "yyyy-MM-dd" of now + offset (milliseconds)
	public static String getToday(int offset) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Date().getTime() + offset));
	}

	// the weekday code of a date "yyyy-MM-dd" that the host's timetables take: "0" Sunday .. "6" Saturday
	public static String getWeekDay(String date) {
		return ShowOneStopSchedule.getWeekday(date);
	}

	// the arrival estimate of a stop as HTML; "⟳" while the route's estimates are still being downloaded;
	// bShowPlate: the plate of the coming bus too
	public static String getEstimateTimeString(StopInfo st, String lang, boolean bShowPlate) {
		String[] texts = RecentFontSize.getArrivalTimeText(lang, RecentFontSize.getFontIndex());
		int est = st.estimateTime;
		String platform = (st.platform == null) ? "" : st.platform;
		String result;
		if (est >= 0) {
			String color = (est < 30) ? "#ff0000" : (est < 120) ? "#f27d0c" : "#0000aa";
			result = "<font color=" + color + ">" + ShowDetailInfo.convertEstimateTimeCircle(est, st.routeId, texts) + "</font>";
			if (bShowPlate && st.plateNum != null && !st.plateNum.isEmpty()) {
				result += " <small>" + st.plateNum + "</small>";
			}
		} else if ((est == -98 || est == -1) && platform.matches("\\d{1,2}:\\d{2}")) {
			// the bus has not left yet: the time it is due at the stop
			result = "<font color=#888888>" + platform + "</font>";
		} else if (est == -1 && Config.downloadEstimateTime != null && !Config.downloadEstimateTime.getDownloadStatus(
				DownloadEstimateTime.isEstimateTimeByStopIdCity(st.routeId) ? DownloadEstimateTime.downloadQueueId(st) : st.routeId)) {
			// not downloaded yet
			result = "<font color=#888888>⟳</font>";
		} else {
			result = "<font color=#888888>" + ShowDetailInfo.convertEstimateTimeCircle(est, st.routeId, texts) + "</font>";
		}
		return result;
	}

	// a route that runs in one direction only: its loop and first departure, as an HTML line ("" for the other routes)
	// datedRecords: direction -> list whose first item is the first departure "HH:mm"
	public static String getSingleCycleRoute(String lang, String routeId, HashMap datedRecords) {
		try {
			HashSet directions = new HashSet();
			ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			for (int i = 0; i < stops.size(); i++) {
				directions.add(stops.get(i).goBack);
			}
			if (directions.size() != 1) {
				return "";
			}
			String text = Translation.translation(lang, "單向循環路線", "One-way loop route");
			ArrayList first = (ArrayList) datedRecords.get(directions.iterator().next());
			if (first != null && first.size() > 0) {
				text += Translation.translation(lang, ", 首班車 ", ", first bus ") + first.get(0);
			}
			return "<font color=#888888>" + text + "</font>";
		} catch (Exception e) {
		}
		return "";
	}

	// the next trips of a bus: {first stop id of its next trip, "HH:mm@direction@@HH:mm@direction..."}; {null, null} when not known
	public static String[] getNextBusInfo(String plateNum) {
		String[] result = new String[2];
		try {
			String[] info = (String[]) nextBusInfoMap.get(plateNum);
			if (info != null) {
				result[0] = info[0];
				result[1] = info[1];
			}
		} catch (Exception e) {
		}
		return result;
	}

	// asks the host for the next trips of the buses coming to these stops (network: not on the UI thread)
	public static void loadNextBusInfo(ArrayList<StopInfo> stops) {
		try {
			HashSet items = new HashSet();
			for (int i = 0; i < stops.size(); i++) {
				StopInfo st = stops.get(i);
				if (st.estimateTime >= 0 && st.plateNum != null && !st.plateNum.isEmpty()) {
					items.add(st.routeId + "@" + st.plateNum);
				}
			}
			if (items.isEmpty()) {
				return;
			}
			HashMap result = BusQueryFacade.getNextBusTimeByBusSchedule((String[]) items.toArray(new String[0]));
			if (result != null) {
				synchronized (nextBusInfoMap) {
					nextBusInfoMap.putAll(result);
				}
			}
		} catch (Exception e) {
		}
	}

	// one next trip "HH:mm" and its direction ("0" go, "1" back) as HTML; outside Taiwan the direction is left out
	public static String formatNextBusString(String lang, String time, String direction, boolean notTaiwan) {
		String result = Translation.translation(lang, "下班 ", "Next ") + "<font color=#3388dd>" + time + "</font>";
		if (!notTaiwan) {
			if (direction.equals("0")) {
				result += Translation.translation(lang, "(去)", "(Go)");
			} else if (direction.equals("1")) {
				result += Translation.translation(lang, "(返)", "(Back)");
			}
		}
		return result;
	}

	// the sequence circle (drawableId; color / width, when given, for its ring; filled: ring colour inside) and
	// the vertical line that links the circles of a list
	public static void setSeqCircleAndVerticalLine(Activity activity, int fontIndex, boolean bFilled, TextView tvSeq, ImageView ivLine,
			int drawableId, String color, int width) {
		try {
			Drawable drawable = activity.getResources().getDrawable(drawableId).mutate();
			if (drawable instanceof GradientDrawable) {
				GradientDrawable circle = (GradientDrawable) drawable;
				int ringColor = (color != null) ? Color.parseColor(color) : Color.parseColor("#3388dd");
				int ringWidth = (width > 0) ? width : (int) (2 * activity.getResources().getDisplayMetrics().density);
				if (color != null || width > 0 || bFilled) {
					circle.setStroke(ringWidth, ringColor);
				}
				if (bFilled) {
					circle.setColor(ringColor);
					tvSeq.setTextColor(Color.WHITE);
				}
			}
			tvSeq.setBackground(drawable);
			tvSeq.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(activity, fontIndex) * 0.75f);

			ivLine.setVisibility(View.VISIBLE);
			ivLine.setImageDrawable(activity.getResources().getDrawable(R.drawable.linklineverticallong));
		} catch (Exception e) {
		}
	}
}
