package com.calretro.busquery.prepareData;

import java.net.URLEncoder;

// Sends one usage record (GtfsLoader.logAsync) to the host's logUsage.pl
public class StatsLogThread extends Thread {
	private int type;
	private String action, routeId, pname, cityCode;

	public StatsLogThread(int type, String action, String routeId, String pname, String cityCode) {
		this.type = type;
		this.action = action;
		this.routeId = routeId;
		this.pname = pname;
		this.cityCode = cityCode;
	}

	@Override
	public void run() {
		try {
			String url = GtfsLoader.resolveUrl(ServerConfig.getDefaultServer() + GtfsLoader.getServicePath() + "zz*logUsage" + GtfsLoader.getServiceSuffix())
					+ "?type=" + type + "&action=" + URLEncoder.encode("" + action, "UTF-8") + "&routeid=" + URLEncoder.encode("" + routeId, "UTF-8")
					+ "&pname=" + URLEncoder.encode("" + pname, "UTF-8") + "&citycode=" + cityCode + "&ts=" + System.currentTimeMillis()
					+ GtfsLoader.getSessionToken();
			GtfsLoader.downloadWithRetry(url, 8000, 8000, 0);
		} catch (Exception ex) {
		}
	}
}
