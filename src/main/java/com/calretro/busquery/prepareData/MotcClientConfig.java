package com.calretro.busquery.prepareData;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Switches of the MOTC / city-website clients.
 * - setMOTCAutoCountDownCity("int,kee,tch"): for these cities an estimate is counted
 *   down by the age of its UpdateTime when it is stored.
 * - setMOTCUseStreaming(b): MOTC answers are asked for as a gzip stream.
 * - setSVInfo("kee1#203.0.113.10,..."): server of a city's website ("<city>1#host").
 * - setUseIntCookie(b): keep the session cookie of the intercity (taiwanbus) website.
 */
public class MotcClientConfig {

	static HashSet autoCountDownCities = new HashSet();
	static boolean useStreaming = false;
	static HashMap serverHosts = new HashMap();
	static boolean useIntCookie = false;

	public static void setMOTCAutoCountDownCity(String cities) {
		autoCountDownCities = cityList(cities);
	}

	// "a, b,c" -> {a, b, c}: the trimmed items that are not empty (none when cities is null)
	static HashSet cityList(String cities) {
		HashSet set = new HashSet();
		try {
			String[] array = cities.split(",");
			for (int i = 0; i < array.length; i++) {
				if (!array[i].trim().isEmpty()) set.add(array[i].trim());
			}
		} catch (Exception exc) {
		}
		return set;
	}

	public static void setMOTCUseStreaming(boolean bUse) {
		useStreaming = bUse;
	}

	public static void setSVInfo(String info) {
		HashMap map = new HashMap();
		try {
			String[] array = info.split(",");
			for (int i = 0; i < array.length; i++) {
				String[] pair = array[i].trim().split("#");
				if (pair.length == 2 && !pair[0].isEmpty() && !pair[1].isEmpty()) map.put(pair[0], pair[1]);
			}
		} catch (Exception exc) {
		}
		serverHosts = map;
	}

	public static void setUseIntCookie(boolean bUse) {
		useIntCookie = bUse;
	}
}
