package com.calretro.busquery.util;

import java.util.Arrays;
import java.util.HashSet;

//-- Metro / light-rail route codes (first 3 letters of a route id)
public class MRTRoute {

	// Taipei, Kaohsiung, Kaohsiung LRT, Ankeng LRT, Danhai LRT, Taichung, Taoyuan Airport MRT, smr
	private static final HashSet<String> MRT_CODES = new HashSet<String>(Arrays.asList(
			new String[] { "tmr", "kmr", "klr", "alr", "dlr", "tcr", "tam", "smr" }));

	public static boolean isMRTRouteCode(String code) {
		return code != null && MRT_CODES.contains(code);
	}

	public static boolean isMRTRoute(String routeId) {
		return routeId != null && routeId.length() >= 3 && isMRTRouteCode(routeId.substring(0, 3));
	}
}
