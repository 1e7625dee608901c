package com.calretro.busquerysystembeta.recentinfo;

import android.graphics.Color;

import java.util.HashMap;

// The user's route colours: file routecolor.txt, one line "routeId,#fontColour,#backgroundColour" a route
public class RecentCustomRouteColor {

	static HashMap<String, Integer[]>	routeColor	= null;

	public static void readRouteColor() {
		HashMap<String, Integer[]> colors = new HashMap<String, Integer[]>();
		try {
			String[] lines = RecentFilterNearStopHint.readLines("routecolor.txt");
			if (lines != null) {
				for (int i = 0; i < lines.length; i++) {
					String[] items = lines[i].split(",");
					if (items.length < 3) {
						continue;
					}
					try {
						colors.put(items[0].trim(), new Integer[] { Color.parseColor(items[1].trim()), Color.parseColor(items[2].trim()) });
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}
		routeColor = colors;
	}

	// {font colour, background colour} of the route, null when the user gave it none
	public static Integer[] getRouteColor(String routeId) {
		if (routeColor == null) {
			readRouteColor();
		}
		return routeColor.get(routeId);
	}
}
