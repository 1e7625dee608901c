package com.calretro.busquery.prepareData;

import java.util.HashSet;

/**
 * Cities whose routes are first checked for being frequency routes (no timetable)
 * when a schedule is asked for (ScheduleFetcher).
 */
public class FrequencyChecker {

	static HashSet checkFreqCities = new HashSet();

	public static void setCheckFreqRoutes(String cities) {
		checkFreqCities = MotcClientConfig.cityList(cities);
	}
}
