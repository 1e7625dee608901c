// Stand-in for the Google Maps SDK's Polyline: a line kept by the stand-in GoogleMap; draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<LatLng> points;
	private final int color;
	private final float width;

	// made by GoogleMap.addPolyline
	public Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.points);
		color = options.color;
		width = options.width;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}
}
