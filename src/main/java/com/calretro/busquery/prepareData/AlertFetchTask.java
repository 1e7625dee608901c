package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

/**
 * Service alerts of one route (html text, "" when none)
 */
class AlertFetchTask implements Callable<String> {
	final BusDataPreparer owner;
	String routeId;

	public AlertFetchTask(BusDataPreparer owner, String routeId) {
		this.owner = owner;
		this.routeId = routeId;
	}

	@Override
	public String call() {
		return owner.fetchServiceAlerts(routeId);
	}
}
