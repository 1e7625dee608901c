package com.calretro.busquery.prepareData;

import java.util.HashSet;

/**
 * Cities whose routes are first checked for being frequency routes (no timetable)
 * when a schedule is asked for (ScheduleFetcher).
 */
public class FrequencyChecker {

	static HashSet checkFreqCities = new HashSet();

	public static void setCheckFreqRoutes(String cities) {
		HashSet set = new HashSet();
		try {
			String[] array = cities.split(",");
			for (int i = 0; i < array.length; i++) {
				if (!array[i].trim().isEmpty()) set.add(array[i].trim());
			}
		} catch (Exception exc) {
		}
		checkFreqCities = set;
	}
}
