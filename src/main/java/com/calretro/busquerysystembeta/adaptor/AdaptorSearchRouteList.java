package com.calretro.busquerysystembeta.adaptor;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquerysystembeta.R;
import com.calretro.busquerysystembeta.recentinfo.RecentCustomRouteAlias;

import java.util.ArrayList;

// Rows of the route search (RouteInputActivity): route name, its two terminals and its extra name
public class AdaptorSearchRouteList extends BaseAdapter {
	Context mContext;
	Activity activity;
	ArrayList<RouteInfo> routeList;
	String mLanguage;

	private class ViewHolder {
		TextView mRouteName;
		TextView mTerminal;
		TextView mExtra;
	}

	public AdaptorSearchRouteList(Context context, Activity activity, ArrayList<RouteInfo> routeList, String language) {
		mContext = context;
		this.activity = activity;
		mLanguage = language;
		RecentCustomRouteAlias.readRouteAlias();
		setData(routeList);
	}

	public void setData(ArrayList<RouteInfo> routeList) {
		this.routeList = (routeList == null) ? new ArrayList<RouteInfo>() : routeList;
	}

	// the route's extra name (head sign) that the city database gives, null when it has none
	public static String getRouteNameExtra(String lang, RouteInfo routeInfo) {
		try {
			if (routeInfo.headSign != null && !routeInfo.headSign.trim().isEmpty()) {
				return routeInfo.headSign.trim();
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public int getCount() {
		return routeList.size();
	}

	@Override
	public RouteInfo getItem(int position) {
		return routeList.get(position);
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
			row = inflater.inflate(R.layout.adaptor_searchroutelist, null);
			holder = new ViewHolder();
			holder.mRouteName = (TextView) row.findViewById(R.id.tvAdaptorSearchRouteName);
			holder.mTerminal = (TextView) row.findViewById(R.id.tvAdaptorSearchRouteTerminal);
			holder.mExtra = (TextView) row.findViewById(R.id.tvAdaptorSearchRouteExtra);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		RouteInfo ri = routeList.get(position);
		holder.mRouteName.setText(RecentCustomRouteAlias.routeName(ri.routeId));
		holder.mTerminal.setText(ri.departure + " - " + ri.destination);

		String routeNameExtra = getRouteNameExtra(mLanguage, ri);
		if (routeNameExtra != null) {
			holder.mExtra.setVisibility(View.VISIBLE);
			holder.mExtra.setText(Html.fromHtml("<font color=\"#3388dd\">" + routeNameExtra + "</font>"));
		} else {
			holder.mExtra.setVisibility(View.GONE);
		}
		return row;
	}
}
