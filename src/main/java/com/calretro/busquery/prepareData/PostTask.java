package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

// GtfsLoader.postWithRetry (a POST of postParam) in a worker thread
public class PostTask implements Callable<String> {
	private String url;
	private int readTimeout;
	private int connectTimeout;
	private String postParam;
	private String contentType;

	public PostTask(String url, int readTimeout, int connectTimeout, String postParam, String contentType) {
		this.url = url;
		this.readTimeout = readTimeout;
		this.connectTimeout = connectTimeout;
		this.postParam = postParam;
		this.contentType = contentType;
	}

	@Override
	public String call() {
		return GtfsLoader.postWithRetry(url, "", "POST", connectTimeout, readTimeout, GtfsLoader.retryCount, postParam, false, contentType, null);
	}
}
