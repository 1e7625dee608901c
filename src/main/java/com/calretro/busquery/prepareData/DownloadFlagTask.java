package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

// GtfsLoader.downloadToFile in a worker thread
public class DownloadFlagTask implements Callable<Boolean> {
	private String url;
	private String targetFile;
	private int timeout;

	public DownloadFlagTask(String url, String targetFile, int timeout) {
		this.url = url;
		this.targetFile = targetFile;
		this.timeout = timeout;
	}

	@Override
	public Boolean call() {
		return Boolean.valueOf(GtfsLoader.downloadToFile(url, targetFile, timeout));
	}
}
