package com.calretro.busquery.train;

import java.util.concurrent.Callable;

import org.json.JSONArray;

// Downloads a JSON array for GetTRAInfo (url, number of tries) through GetTRAInfo.downloadJsonArray:
// MOTC URLs (starting with the auth prefix) go through RemoteFetcher and give null when nothing came;
// other URLs are fetched with retries over the good servers; a "format=csv" station list
// (S,SN,SE,PL,PN,f with "@" for "," in f) is turned into JSON rows. A failed download sets
// GetTRAInfo.badDownload and gives an empty array.
public class JsonArrayTask implements Callable<JSONArray> {
	private String url;
	private int nTry;

	public JsonArrayTask(String url, int nTry) {
		this.url = url;
		this.nTry = nTry;
	}

	@Override
	public JSONArray call() {
		return GetTRAInfo.downloadJsonArray(url, nTry);
	}
}
