package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * Schedules already fetched by ScheduleFetcher: "routeId_goBack" -> Object[]{Long fetchTimeMs, String html}.
 * Cleared by DownloadEstimateTime.resetDownloadParameter.
 */
public class RouteCache {

	public static HashMap entries = new HashMap();
}
