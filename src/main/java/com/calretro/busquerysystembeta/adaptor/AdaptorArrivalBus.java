package com.calretro.busquerysystembeta.adaptor;

import android.text.Html;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystembeta.Config;

// Helpers of the arrival-bus rows
public class AdaptorArrivalBus {

	// A Hong Kong route run jointly by KMB and Citybus: the operator of the bus that comes next, when its arrival
	// text names it, else both operators (small type with Config.bHKSmallCompName); other routes keep the text
	public static void showHKCTBKMBCompName(String lang, TextView tv, StopInfo stopInfo) {
		try {
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
			if (ri == null) {
				return;
			}
			String company = (ri.companyName + " " + ri.companyNameEn).toUpperCase();
			boolean kmb = company.contains("九巴") || company.contains("KMB");
			boolean ctb = company.contains("城巴") || company.contains("CTB") || company.contains("CITYBUS");
			if (!kmb || !ctb) {
				return;
			}
			boolean en = lang.toLowerCase().contains("en");
			String kmbName = en ? "KMB" : "九巴";
			String ctbName = en ? "CTB" : "城巴";
			String arrival = stopInfo.platform == null ? "" : stopInfo.platform.toUpperCase();
			int kmbAt = Math.max(arrival.indexOf("九巴"), arrival.indexOf("KMB"));
			int ctbAt = Math.max(arrival.indexOf("城巴"), arrival.indexOf("CTB"));
			String name = kmbName + "/" + ctbName;
			if (kmbAt >= 0 && (ctbAt < 0 || kmbAt < ctbAt)) {
				name = kmbName;
			} else if (ctbAt >= 0) {
				name = ctbName;
			}
			if (Config.bHKSmallCompName) {
				tv.setText(Html.fromHtml("<small>" + name + "</small>"));
			} else {
				tv.setText(name);
			}
		} catch (Exception e) {
		}
	}
}
