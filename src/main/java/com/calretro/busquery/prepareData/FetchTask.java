package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

// GtfsLoader.downloadWithRetry in a worker thread, with its gzip mode (0 none, 1 always, 2 when the server says so)
public class FetchTask implements Callable<String> {
	private String url;
	private int readTimeout;
	private int connectTimeout;
	private int gzipMode;

	public FetchTask(String url, int readTimeout, int connectTimeout, int gzipMode) {
		this.url = url;
		this.readTimeout = readTimeout;
		this.connectTimeout = connectTimeout;
		this.gzipMode = gzipMode;
	}

	@Override
	public String call() {
		return GtfsLoader.downloadWithRetry(url, connectTimeout, readTimeout, gzipMode);
	}
}
