// Stand-in for the Google Maps SDK's PolylineOptions: the points, colour and width of a line before GoogleMap.addPolyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;

public final class PolylineOptions {
	ArrayList<LatLng> points = new ArrayList<LatLng>();
	int color = 0xff000000;
	float width = 10;

	public PolylineOptions add(LatLng... latlngs) {
		points.addAll(Arrays.asList(latlngs));
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}
}
