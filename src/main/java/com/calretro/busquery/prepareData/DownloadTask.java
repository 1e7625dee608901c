package com.calretro.busquery.prepareData;

// GtfsLoader.downloadWithRetry in a worker thread; gzip: the reply is gzip data (e.g. a .gz file) to unpack
public class DownloadTask extends FetchTask {

	public DownloadTask(String url, int readTimeout, int connectTimeout, boolean gzip) {
		super(url, readTimeout, connectTimeout, gzip ? 1 : 0);
	}
}
