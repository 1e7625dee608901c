package com.calretro.busquery.prepareData;

/**
 * GTFS cities whose stops are shown with their stop code ("#code", looked up in the
 * idmap of the city database, ReadBusInfoDB.londonLaptIdStopId).
 */
public class GtfsCityChecker {

	static String[] showStopLocationIdCities = {
		"oc2", "psb", "clb", "inp", "mds", "can", "seq", "ade", "mwk", "jta", "ttg", "las",
		"rta", "mar", "kic", "com", "sea", "pho", "pt2", "rom", "amb", "wd2", "vcv"};

	// cityId: a city code or any id that starts with one (route id, stop id)
	public static boolean isShowStopLocationIdCity(String cityId) {
		if (cityId == null || cityId.length() < 3) return false;
		String cityCode = cityId.substring(0, 3);
		for (int i = 0; i < showStopLocationIdCities.length; i++) {
			if (showStopLocationIdCities[i].equals(cityCode)) return true;
		}
		return false;
	}
}
