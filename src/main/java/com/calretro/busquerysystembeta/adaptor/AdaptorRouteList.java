package com.calretro.busquerysystembeta.adaptor;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystembeta.R;
import com.calretro.busquerysystembeta.Translation;
import com.calretro.busquerysystembeta.recentinfo.RecentCustomRouteAlias;

import java.util.ArrayList;

// Rows of RouteListActivity: one stop of a route a row, with the route's direction and the arrival estimate
public class AdaptorRouteList extends BaseAdapter {
	Context mContext;
	Activity activity;
	ArrayList<StopInfo> stopInfoList;
	String mLanguage;

	private class ViewHolder {
		TextView mRouteName;
		TextView mDestination;
		TextView mStopName;
		TextView mArrivalTime;
	}

	public AdaptorRouteList(Context context, Activity activity, ArrayList<StopInfo> stopInfoList, String language) {
		mContext = context;
		this.activity = activity;
		mLanguage = language;
		RecentCustomRouteAlias.readRouteAlias();
		setData(stopInfoList);
	}

	public void setData(ArrayList<StopInfo> stopInfoList) {
		this.stopInfoList = (stopInfoList == null) ? new ArrayList<StopInfo>() : stopInfoList;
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
			row = inflater.inflate(R.layout.adaptor_routelist, null);
			holder = new ViewHolder();
			holder.mRouteName = (TextView) row.findViewById(R.id.tvAdaptorRouteListRouteName);
			holder.mDestination = (TextView) row.findViewById(R.id.tvAdaptorRouteListDestination);
			holder.mStopName = (TextView) row.findViewById(R.id.tvAdaptorRouteListStopName);
			holder.mArrivalTime = (TextView) row.findViewById(R.id.tvAdaptorRouteListArrivalTime);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		StopInfo st = stopInfoList.get(position);
		holder.mRouteName.setText(RecentCustomRouteAlias.routeName(st.routeId));
		holder.mDestination.setText("");
		try {
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(st.routeId);
			if (ri != null) {
				String destination = st.goBack.equals("1") ? ri.departure : ri.destination;
				holder.mDestination.setText(Translation.translation(mLanguage, "往 ", "To ") + destination);
			}
		} catch (Exception e) {
		}
		holder.mStopName.setText(st.name());
		holder.mArrivalTime.setText(Html.fromHtml(AdaptorBusStop.getEstimateTimeString(st, mLanguage, false)));
		return row;
	}
}
