package com.calretro.busquery.geo;

import java.util.ArrayList;
import java.util.List;

import uk.me.jstott.jcoord.LatLng;

/**
 * Route shapes: decodes encoded polylines, adds points so that no step is longer
 * than a given distance, and finds the segment of a line that passes a point.
 */
public class GeoUtil {

	private static final double EARTH_RADIUS = 6371009.0;

	/**
	 * Decodes an encoded polyline (precision 1e5, as in the Google encoded polyline format)
	 */
	public static List<LatLng> decodePoints(String encoded) {
		List<LatLng> points = new ArrayList<LatLng>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < encoded.length()) {
			int[] value = new int[2];
			for (int k = 0; k < 2; k++) {
				int result = 0;
				int shift = 0;
				int b;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += value[0];
			lng += value[1];
			points.add(new LatLng(lat / 1e5, lng / 1e5));
		}
		return points;
	}

	/**
	 * Inserts points on each segment so that consecutive points are at most maxStep metres apart
	 */
	public static List<LatLng> densifyPoints(List<LatLng> points, int maxStep) {
		List<LatLng> result = new ArrayList<LatLng>();
		for (int i = 0; i < points.size(); i++) {
			LatLng p2 = points.get(i);
			if (i > 0 && maxStep > 0) {
				LatLng p1 = points.get(i - 1);
				int n = (int) Math.ceil(distance(p1, p2) / maxStep);
				for (int k = 1; k < n; k++) {
					double f = (double) k / n;
					result.add(new LatLng(p1.getLat() + (p2.getLat() - p1.getLat()) * f,
							p1.getLng() + (p2.getLng() - p1.getLng()) * f));
				}
			}
			result.add(p2);
		}
		return result;
	}

	/**
	 * Index i of the segment (line[i], line[i+1]) nearest to point, or -1 when no segment
	 * is within tolerance metres. geodesic: segments are great-circle arcs, else straight
	 * lines on a local flat projection.
	 */
	public static int findNearestSegment(LatLng point, List<LatLng> line, boolean geodesic, double tolerance) {
		int best = -1;
		double bestDistance = tolerance;
		for (int i = 0; i + 1 < line.size(); i++) {
			double d = distanceToSegment(point, line.get(i), line.get(i + 1), geodesic);
			if (d <= bestDistance) {
				bestDistance = d;
				best = i;
			}
		}
		return best;
	}

	private static double distanceToSegment(LatLng p, LatLng a, LatLng b, boolean geodesic) {
		if (geodesic) {
			double d13 = distance(a, p) / EARTH_RADIUS;
			double d12 = distance(a, b) / EARTH_RADIUS;
			if (d12 == 0) {
				return d13 * EARTH_RADIUS;
			}
			double delta = bearing(a, p) - bearing(a, b);
			double crossTrack = Math.asin(Math.sin(d13) * Math.sin(delta));
			if (Math.cos(delta) < 0) {
				return d13 * EARTH_RADIUS; // before a
			}
			double alongTrack = Math.acos(Math.max(-1, Math.min(1, Math.cos(d13) / Math.cos(crossTrack))));
			if (alongTrack > d12) {
				return distance(b, p); // beyond b
			}
			return Math.abs(crossTrack) * EARTH_RADIUS;
		}
		double k = Math.cos(Math.toRadians(p.getLat()));
		double ax = (a.getLng() - p.getLng()) * k;
		double ay = a.getLat() - p.getLat();
		double dx = (b.getLng() - p.getLng()) * k - ax;
		double dy = b.getLat() - p.getLat() - ay;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
		double x = ax + t * dx;
		double y = ay + t * dy;
		return Math.toRadians(Math.sqrt(x * x + y * y)) * EARTH_RADIUS;
	}

	// great-circle distance in metres
	private static double distance(LatLng p1, LatLng p2) {
		double lat1 = Math.toRadians(p1.getLat());
		double lat2 = Math.toRadians(p2.getLat());
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(p2.getLng() - p1.getLng());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	// initial bearing from p1 to p2 in radians
	private static double bearing(LatLng p1, LatLng p2) {
		double lat1 = Math.toRadians(p1.getLat());
		double lat2 = Math.toRadians(p2.getLat());
		double dLng = Math.toRadians(p2.getLng() - p1.getLng());
		return Math.atan2(Math.sin(dLng) * Math.cos(lat2),
				Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng));
	}
}
