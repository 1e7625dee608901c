/*
 * Runs owner.downloadInside for one route key and query on a separate thread, storing its result
 * in owner.downloadOk when run ends.
 */
package com.calretro.busquery.prepareData;

public class LoadThread extends Thread {
	private String routeKey;
	private String query;
	final WashingtonBusLocator owner;

	public LoadThread(WashingtonBusLocator owner, String routeKey, String query) {
		this.owner = owner;
		this.routeKey = routeKey;
		this.query = query;
	}

	@Override
	public void run() {
		owner.downloadOk = owner.downloadInside(routeKey, query);
	}
}
