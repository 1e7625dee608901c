package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Position "lat@lon" of one Hong Kong green minibus stop (data.etagmb.gov.hk), null when unknown
 */
class StopLocationTask implements Callable<String> {
	final BusDataPreparer3 owner;
	String stopId;

	public StopLocationTask(BusDataPreparer3 owner, String stopId) {
		this.owner = owner;
		this.stopId = stopId;
	}

	@Override
	public String call() {
		String url = ServerConfig.getUrlPrefix(1) + "data.etagmb.gov.hk/stop/" + stopId;
		String response = new CtbNwfbIdMapBuilder().request(url, "get", null, null, 3);
		if (response == null) return null;
		try {
			JSONObject wgs84 = new JSONObject(response).getJSONObject("data")
					.getJSONObject("coordinates").getJSONObject("wgs84");
			return wgs84.get("latitude") + "@" + wgs84.get("longitude");
		} catch (Exception e) {
			System.err.println("No position of GMB stop " + stopId);
		}
		return null;
	}
}
