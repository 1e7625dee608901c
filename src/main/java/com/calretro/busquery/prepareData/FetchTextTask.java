package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

// GtfsLoader.fetchText in a worker thread
public class FetchTextTask implements Callable<String> {
	private String url;

	public FetchTextTask(String url) {
		this.url = url;
	}

	@Override
	public String call() {
		return GtfsLoader.fetchText(url);
	}
}
