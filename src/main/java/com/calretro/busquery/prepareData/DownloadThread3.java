/*
 * Runs owner.downloadBusInfoInside for one route key and query on a separate thread; its result
 * lands in owner.bHttpDownloadOk once run has finished.
 */
package com.calretro.busquery.prepareData;

public class DownloadThread3 extends Thread {
	private String routeKey;
	private String query;
	final GetTpeNtpTrafficImageData owner;

	public DownloadThread3(GetTpeNtpTrafficImageData owner, String routeKey, String query) {
		this.owner = owner;
		this.routeKey = routeKey;
		this.query = query;
	}

	@Override
	public void run() {
		owner.bHttpDownloadOk = owner.downloadBusInfoInside(routeKey, query);
	}
}
