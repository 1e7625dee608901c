package com.calretro.busquery.googleplace;

//-- Settings of the nearby (map) queries
public class NearbyAPI {

	// Seconds between two refreshes of the bus positions on a map
	public static int busLocationUpdateInterval = 10;
}
