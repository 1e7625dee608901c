package com.calretro.busquery.util;

import java.util.ArrayList;

//-- Geo maths on latitude/longitude in degrees
public class GPSDistance {

	private static final double EARTH_RADIUS = 6378137.0; // metres

	private static final String[] BEARING8 = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };
	private static final String[] BEARING4 = { "N", "E", "S", "W" };

	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * Great-circle distance in metres
	 */
	public static double GetDistance(double lat1, double lon1, double lat2, double lon2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lon1) - rad(lon2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * EARTH_RADIUS;
	}

	// Initial bearing from point 1 to point 2, degrees in [0, 360)
	private static double bearingDegree(double lat1, double lon1, double lat2, double lon2) {
		double phi1 = rad(lat1);
		double phi2 = rad(lat2);
		double dLon = rad(lon2 - lon1);
		double y = Math.sin(dLon) * Math.cos(phi2);
		double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
		double deg = Math.toDegrees(Math.atan2(y, x));
		return (deg + 360.0) % 360.0;
	}

	/**
	 * Compass direction (8 points: N, NE, E, SE, S, SW, W, NW) of travel from point 1 to point 2
	 */
	public static String getBearing(double lat1, double lon1, double lat2, double lon2) {
		int idx = (int) Math.round(bearingDegree(lat1, lon1, lat2, lon2) / 45.0) % 8;
		return BEARING8[idx];
	}

	/**
	 * Compass direction (4 points: N, E, S, W) of travel from point 1 to point 2
	 */
	public static String getBearing4(double lat1, double lon1, double lat2, double lon2) {
		int idx = (int) Math.round(bearingDegree(lat1, lon1, lat2, lon2) / 90.0) % 4;
		return BEARING4[idx];
	}

	/**
	 * The opposite compass direction ("N" -> "S", "SE" -> "NW"); "" for null
	 */
	public static String reverseBearing(String bearing) {
		if (bearing == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bearing.length(); i++) {
			char c = bearing.charAt(i);
			switch (c) {
			case 'N': c = 'S'; break;
			case 'S': c = 'N'; break;
			case 'E': c = 'W'; break;
			case 'W': c = 'E'; break;
			case 'n': c = 's'; break;
			case 's': c = 'n'; break;
			case 'e': c = 'w'; break;
			case 'w': c = 'e'; break;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Geographic centre of the points (mean of their unit vectors); null for an empty list
	 */
	public static LocationInfo GetCentralGeoCoordinate(ArrayList<LocationInfo> locations) {
		if (locations == null || locations.isEmpty()) {
			return null;
		}
		if (locations.size() == 1) {
			LocationInfo loc = locations.get(0);
			return new LocationInfo(loc.latitude, loc.longitude);
		}
		double x = 0, y = 0, z = 0;
		for (LocationInfo loc : locations) {
			double lat = rad(loc.latitude);
			double lon = rad(loc.longitude);
			x += Math.cos(lat) * Math.cos(lon);
			y += Math.cos(lat) * Math.sin(lon);
			z += Math.sin(lat);
		}
		int total = locations.size();
		x = x / total;
		y = y / total;
		z = z / total;
		double centralLon = Math.atan2(y, x);
		double centralLat = Math.atan2(z, Math.sqrt(x * x + y * y));
		return new LocationInfo(Math.toDegrees(centralLat), Math.toDegrees(centralLon));
	}
}
