package com.calretro.busquery.train;

import com.calretro.busquery.prepareData.RemoteFetcher;
import com.calretro.busquery.util.TransportApi;

import java.util.concurrent.Callable;

import org.json.JSONObject;

// Downloads a JSON object for GetTRAInfo (url, number of tries), e.g. {"TrainLiveBoards":[...]},
// {"AvailableSeats":[...]}, {"StationOfLines":[...]}, {"Lines":[...]}.
// MOTC URLs (starting with the auth prefix) go through RemoteFetcher, others through
// GetTRAInfo.downloadText (retries over the good servers). Sets GetTRAInfo.badDownload; null when nothing usable came.
public class JsonObjectTask implements Callable<JSONObject> {
	private String url;
	private int nTry;

	public JsonObjectTask(String url, int nTry) {
		this.url = url;
		this.nTry = nTry;
	}

	@Override
	public JSONObject call() {
		int tries = (nTry <= 0) ? 3 : nTry;
		GetTRAInfo.badDownload = false;
		String text = null;
		try {
			if (isAuthUrl(url))
				text = new RemoteFetcher().fetch(url, "", tries);
			else
				text = GetTRAInfo.downloadText(url, tries);
		} catch (Exception e) {
		}
		if (text != null && text.startsWith(GetTRAInfo.UTF8_BOM)) text = text.substring(1);
		JSONObject ret = null;
		if (text != null && text.isEmpty() == false) {
			try {
				ret = new JSONObject(text);
			} catch (Exception e) {
			}
		}
		if (ret == null) GetTRAInfo.badDownload = true;
		return ret;
	}

	private static boolean isAuthUrl(String urlStr) {
		try {
			String prefix = TransportApi.getAuthUrlPrefix();
			return prefix != null && prefix.isEmpty() == false && urlStr.startsWith(prefix);
		} catch (Exception e) {
			return false;
		}
	}
}
