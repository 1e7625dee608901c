package com.calretro.busquery.train;

import com.calretro.busquery.prepareData.RemoteFetcher;

import java.util.concurrent.Callable;

import org.json.JSONObject;

// Downloads a JSON object for GetTRAInfo (url, number of tries), e.g. {"TrainLiveBoards":[...]},
// {"AvailableSeats":[...]}, {"StationOfLines":[...]}, {"Lines":[...]}.
// MOTC URLs (starting with the auth prefix) go through RemoteFetcher, others are fetched with
// retries over the good servers. Sets GetTRAInfo.badDownload; null when nothing usable came.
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
			if (JsonArrayTask.isAuthUrl(url))
				text = new RemoteFetcher().fetch(url, "", tries);
			else
				text = JsonArrayTask.download(url, tries, 8000, 8000, null);
		} catch (Exception e) {
		}
		JSONObject ret = null;
		if (text != null) {
			try {
				ret = new JSONObject(text);
			} catch (Exception e) {
			}
		}
		if (ret == null) GetTRAInfo.badDownload = true;
		return ret;
	}
}
