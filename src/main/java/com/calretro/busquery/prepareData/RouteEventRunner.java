package com.calretro.busquery.prepareData;

/**
 * Fetches the service alerts (route events) of a CTA route, e.g. "cta100", in a worker thread and prints them
 */
public class RouteEventRunner {

	public static String getRouteEventByThread(String routeId) {
		BusDataPreparer bus = new BusDataPreparer();
		String alerts = bus.fetchAlertsAsync(routeId);
		if (alerts == null || alerts.isEmpty()) {
			System.out.println("No service alerts: " + routeId);
		} else {
			System.out.println(routeId + ": " + bus.formatAlertHtml(alerts));
		}
		return alerts;
	}
}
